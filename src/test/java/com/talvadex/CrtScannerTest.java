/*
 * Integration tests of the scanner endpoints under /api/reader, each run between an init and a
 * close of the reader. What lies on the glass is set by copying a sample text file to the document
 * path or deleting it. A read with nothing there, or a read after close, answers 400.
 */
package com.talvadex;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Runs the /api/reader jobs against the CRT stand-in library built into ./CRT; the document on the
 * glass is the file named by CRT_DOCUMENT (target/crt-document.txt, set in the build).
 */
@SpringBootTest
@AutoConfigureMockMvc
class CrtScannerTest {

    /**
     * Deleting this file leaves no document on the glass.
     */
    static final Path DOCUMENT = Path.of("target/crt-document.txt");

    @Autowired
    MockMvc mockMvc;

    @BeforeEach
    void init() throws Exception {
        // Cleared before init so that every test starts with an empty glass.
        Files.deleteIfExists(DOCUMENT);
        mockMvc.perform(post("/api/reader/init")).andExpect(content().string("Reader initialized successfully"));
    }

    @AfterEach
    void close() throws Exception {
        // Each test ends with the reader closed, so the next init starts fresh.
        mockMvc.perform(post("/api/reader/close")).andExpect(content().string("Reader closed successfully"));
    }

    @Test
    void readNeedsAnInitialisedReader() throws Exception {
        // Calls the after-each step directly to close the reader early.
        close();
        mockMvc.perform(get("/api/reader/read"))
                .andExpect(status().isBadRequest())
                .andExpect(content().string(containsString("ERR_READER_NOT_INIT")));
        // Initialised again so that the after-each close still gets its success message.
        init();
    }

    @Test
    void readsThePassportAndTheLicenceThroughItsFallback() throws Exception {
        mockMvc.perform(get("/api/reader/read"))
                .andExpect(status().isBadRequest())
                .andExpect(content().string("No card detected or reader not initialized"));

        // Files.copy works without REPLACE_EXISTING here because init deleted the file.
        Files.copy(Path.of("stubs/crt/passport.txt"), DOCUMENT);
        // The document now reads as a passport, with the name built from the MRZ surname and given
        // name and an empty error from the library.
        mockMvc.perform(get("/api/reader/read"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.idType").value("P"))
                .andExpect(jsonPath("$.idNumber").value("AB1234567"))
                .andExpect(jsonPath("$.name").value("BENALI AMINA"))
                .andExpect(jsonPath("$.mrzCode", startsWith("P<DZABENALI<<AMINA")))
                .andExpect(jsonPath("$.lastError").value(""));

        // A second document replaces the first, so the option is needed this time.
        Files.copy(Path.of("stubs/crt/driving-licence.txt"), DOCUMENT, StandardCopyOption.REPLACE_EXISTING);
        mockMvc.perform(get("/api/reader/read"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.idType").value("DL"))
                .andExpect(jsonPath("$.idNumber").value("DL0012345"))
                .andExpect(jsonPath("$.address").value("12 RUE DIDOUCHE MOURAD ALGER"))
                .andExpect(jsonPath("$.side").value("0")); // nothing left of the failed MRZ attempt
    }

    @Test
    void photoAndCaptureAllAnswerJpegImages() throws Exception {
        // Both image endpoints answer raw JPEG bytes with the image/jpeg content type.
        mockMvc.perform(get("/api/reader/photo").param("lightSource", "1"))
                .andExpect(status().isOk())
                .andExpect(content().contentType(MediaType.IMAGE_JPEG));
        mockMvc.perform(get("/api/reader/captureAll").param("type", "1").param("mode", "0"))
                .andExpect(status().isOk())
                .andExpect(content().contentType(MediaType.IMAGE_JPEG));
    }

    @Test
    void acquireGivesTheAskedImagesAsDataUris() throws Exception {
        // imgSave acts as a bit set: 15 has four bits set and gives four images, while 6 has two
        // and gives VL and UV. /9j/ is how the Base64 of the JPEG start FF D8 FF begins.
        mockMvc.perform(get("/api/reader/acquire").param("imgSave", "15"))
                .andExpect(jsonPath("$.length()").value(4))
                .andExpect(jsonPath("$.Face", startsWith("data:image/jpeg;base64,/9j/")))
                .andExpect(jsonPath("$.IR", startsWith("data:image/jpeg;base64,")));
        mockMvc.perform(get("/api/reader/acquire").param("imgSave", "6"))
                .andExpect(jsonPath("$.length()").value(2))
                .andExpect(jsonPath("$.VL").exists())
                .andExpect(jsonPath("$.UV").exists());
    }
}
