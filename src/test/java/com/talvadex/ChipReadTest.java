/*
 * Integration tests that drive the card readers through the REST endpoints, through the
 * DataConnection and DataReader beans, and through the command-line tools that print to standard
 * output. Before each test the terminal list is refreshed, so reader ids 1 and 2 resolve to the
 * passport and driving-licence readers. Passport tests open BAC with the document number, birth
 * date and expiry as YYMMDD, and a wrong birth date must fail on both chips. Tool output is
 * captured by swapping System.out for the length of one call.
 */
package com.talvadex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.talvadex.exception.DutieExection;
import com.talvadex.model.AdditionalDetails;
import com.talvadex.model.PersonalDetails;
import com.talvadex.old.Main;
import com.talvadex.old.TalvaDexReader;
import com.talvadex.service.DataConnection;
import com.talvadex.service.DataReader;
import com.talvadex.utils.CardExtractorCli;
import com.talvadex.utils.ReadExtraDGs;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import javax.smartcardio.CardTerminal;

import org.jmrtd.PassportService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Runs against the real pcscd and the stand-in chips that stubs/start.sh starts: the passport
 * AB1234567 on reader 1, the eDL DL0012345 on reader 2.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class ChipReadTest {

    /**
     * MockMvc sends requests to the controllers in-process, with no running server.
     */
    @Autowired
    MockMvc mockMvc;
    @Autowired
    DataConnection dataConnection;
    @Autowired
    DataReader dataReader;

    /**
     * Resolved anew before every test; ids are 1-based positions in the latest terminal list.
     */
    CardTerminal passportReader, edlReader;

    @BeforeEach
    void listReaders() {
        // getTerminal looks ids up in the list this call builds, so this call must come first.
        dataConnection.getTerminalLists();
        passportReader = dataConnection.getTerminal(1);
        edlReader = dataConnection.getTerminal(2);
    }

    @Test
    void terminalListShowsBothReadersWithTheirCards() throws Exception {
        // Both readers hold a card; the first reports the contact type.
        mockMvc.perform(get("/rest/id/terminalList"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(2))
                .andExpect(jsonPath("$[0].id").value(1))
                .andExpect(jsonPath("$[0].name").value("Virtual PCD 00 00"))
                .andExpect(jsonPath("$[0].type").value("contact"))
                .andExpect(jsonPath("$[0].hasCard").value(true))
                .andExpect(jsonPath("$[1].id").value(2))
                .andExpect(jsonPath("$[1].hasCard").value(true));
    }

    @Test
    void checkCardGivesAtrOnAReaderAndNothingOnAnUnknownId() throws Exception {
        mockMvc.perform(get("/rest/id/checkCard").param("terminalId", "1"))
                .andExpect(jsonPath("$.inserted").value(true))
                .andExpect(jsonPath("$.atr").value("3B858001655061737350"))
                .andExpect(jsonPath("$.protocol").value("T=1"))
                .andExpect(jsonPath("$.channelNumber").value("0"));
        // An id outside the list gives inserted false rather than an error status.
        mockMvc.perform(get("/rest/id/checkCard").param("terminalId", "7"))
                .andExpect(jsonPath("$.inserted").value(false));
    }

    @Test
    void readStaysBehindTheLicenceAndLogsNoKey(CapturedOutput output) throws Exception {
        // No license is in place here, so the endpoint must answer 400 even for the right keys.
        mockMvc.perform(get("/rest/id/read").param("documentNumber", "AB1234567")
                        .param("dateOfBirth", "000101").param("dateOfExpiry", "300101").param("terminalId", "1"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("common_license_not_found"));
        assertTrue(output.getOut().contains("calling read card endpoint"), output.getOut());
        // The endpoint call is logged, but neither the document number nor the expiry date may
        // reach stdout.
        assertFalse(output.getOut().contains("AB1234567") || output.getOut().contains("300101"), output.getOut());
    }

    @Test
    void readsThePassportWithItsDzaFiles() throws Exception {
        // Removed first so that the permission check below looks at the file this read writes.
        Files.deleteIfExists(Path.of("signature_test.jp2"));
        assertEquals("passport", dataReader.detectDocumentType(passportReader));
        // BAC keys are the document number, the birth date and the expiry, with both dates as
        // YYMMDD.
        PassportService ps = dataConnection.initConnectionWithBac(passportReader, "AB1234567", "000101", "300101")
                .getPassportService();
        PersonalDetails details = dataReader.read(ps, "passport");
        // Closed once the read is done, because the assertions below use only the returned
        // details.
        ps.close();

        assertEquals("AB1234567", details.getBasicDetails().getDocumentNumber().getValue());
        assertEquals("BENALI", details.getBasicDetails().getSurname().getValue());
        assertEquals("AMINA", details.getBasicDetails().getName().getValue());
        // The YYMMDD value 000101 comes back as dd/MM/yyyy, 01/01/2000.
        assertEquals("01/01/2000", details.getBasicDetails().getDateOfBirth().getValue());
        assertEquals("01/01/2030", details.getBasicDetails().getDateOfExpiry().getValue());
        assertEquals("DZA", details.getBasicDetails().getNationality().getValue());
        assertFalse(details.getImages().getFaceImageBase64().getValue().isEmpty());
        assertFalse(details.getImages().getSignatureImageBase64().getValue().isEmpty());
        // The signature image file must be readable and writable by its owner only.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(Path.of("signature_test.jp2"))));
        AdditionalDetails additional = details.getAdditionalDetails();
        // The DG11 name keeps the MRZ form, with << between the surname and the given names.
        assertEquals("BENALI<<AMINA", additional.getNameOfHolder().getValue());
        assertEquals("ALGER, الجزائر", additional.getPlaceOfBirth().getValue());
        assertEquals("O+", additional.getBloodGroup().getValue());
        assertEquals("أنثى", additional.getGenderArabic().getValue());
        assertEquals("DAIRA ALGER CENTRE", details.getAdditionalDocumentDetails().getIssuingAuthority().getValue());
        assertEquals("02/01/2020", details.getAdditionalDocumentDetails().getDateOfIssue().getValue());
        // These last four are the civil-status and address values that are read from DZA cards.
        assertEquals("CELIBATAIRE", additional.getCivilStatusFr().getValue());
        assertEquals("عزباء", additional.getCivilStatusAr().getValue());
        assertEquals("ALGER CENTRE", additional.getCommuneCode().getValue());
        assertEquals("12 شارع العربي بن مهيدي الجزائر", additional.getAddressAr().getValue());
    }

    @Test
    void readsTheDrivingLicence() {
        // The licence is read straight from the reader with its keys, with no separate BAC call.
        assertEquals("edl", dataReader.detectDocumentType(edlReader));
        PersonalDetails details = dataReader.readEdl(edlReader, "DL0012345", "850312", "290531");

        assertEquals("DL0012345", details.getBasicDetails().getDocumentNumber().getValue());
        assertEquals("YACINE KACI", details.getBasicDetails().getFullName().getValue());
        // Unlike the passport dates, the eDL dates stay in YYMMDD form, while the full birth date
        // below is yyyyMMdd.
        assertEquals("850312", details.getBasicDetails().getDateOfBirth().getValue());
        assertEquals("290531", details.getBasicDetails().getDateOfExpiry().getValue());
        assertEquals("19850312", details.getAdditionalDetails().getFullDateOfBirth().getValue());
        assertEquals("20190601", details.getAdditionalDocumentDetails().getDateOfIssue().getValue());
        assertEquals("MALE", details.getBasicDetails().getGender().getValue());
        assertEquals("TIZI OUZOU", details.getAdditionalDetails().getPlaceOfBirth().getValue());
        assertEquals("ADM-2019-004512", details.getAdditionalDetails().getPersonalNumber().getValue());
        assertEquals(3, details.getCategories().size());
        // Categories keep chip order; the third is C, with its from-date and restriction code as
        // stored.
        assertEquals("C", details.getCategories().get(2).getCode());
        assertEquals("210315", details.getCategories().get(2).getValidFrom());
        assertEquals("01", details.getCategories().get(2).getRestrictions());
        byte[] face = Base64.getDecoder().decode(details.getImages().getFaceImageBase64().getValue());
        // The face must be longer than 32767 bytes and end in 0xD9, the last byte of the JPEG end
        // marker FF D9, so an image cut off at that size fails.
        assertTrue(face.length > 32767 && face[face.length - 1] == (byte) 0xD9, "whole face of " + face.length);
        assertFalse(details.getImages().getSignatureImageBase64().getValue().isEmpty());
    }

    @Test
    void aWrongDateOfBirthOpensNeitherChip() {
        // Only the birth date is wrong, by one day: 000102 instead of 000101.
        DutieExection passport = assertThrows(DutieExection.class,
                () -> dataConnection.initConnectionWithBac(passportReader, "AB1234567", "000102", "300101"));
        assertEquals("connection_failed", passport.getCodeError());
        // The licence reports its own code, edl_read_failed, rather than connection_failed.
        DutieExection edl = assertThrows(DutieExection.class,
                () -> dataReader.readEdl(edlReader, "DL0012345", "850313", "290531"));
        assertEquals("edl_read_failed", edl.getCodeError());
    }

    @Test
    void dzaTlvParsingSkipsPaddingAndStopsAtATruncatedValue() {
        AdditionalDetails details = new AdditionalDetails();
        // Bytes 00 and FF before the first tag are skipped, and tag 81 with length 2 gives OK. Tag
        // 83 claims 9 bytes where only one remains, so parsing stops there.
        DataReader.parseCivilStatusTlvBuffer(new byte[] {0x00, (byte) 0xFF, (byte) 0x81, 2, 'O', 'K',
                (byte) 0x83, 9, 'X'}, details);
        assertEquals("OK", details.getCivilStatusFr().getValue());
        // The truncated tag 83 entry sets nothing.
        assertNull(details.getCommuneCode());
        // Tag C4 claims 5 bytes but only one follows, so addressAr stays unset.
        DataReader.parseAddressTlvBuffer(new byte[] {0x01, (byte) 0xC4, 5, (byte) 0xC7}, details);
        assertNull(details.getAddressAr());
    }

    @Test
    void commandLineToolsReadThePassport() throws Exception {
        // Uses the same keys as the BAC test; the tool prints each step and the APDU status words.
        String cli = output(() -> CardExtractorCli.main(new String[] {"AB1234567", "000101", "300101"}));
        assertTrue(cli.contains("BAC successful"), cli);
        assertTrue(cli.contains("Civil Status File (Part 4) ---\nSW: 0x9000"), cli);
        // The result is printed as indented JSON, each field with its source and value, with
        // literal newlines between lines.
        assertTrue(cli.contains("\"civil_status_fr\" : {\n      \"source\" : \"NFC\",\n      \"value\" : \"CELIBATAIRE\""), cli);

        String mrz = output(() -> Main.main(new String[] {"AB1234567", "000101", "300101"}));
        assertTrue(mrz.contains("\"passportNumber\":\"AB1234567\""), mrz);

        // ReadExtraDGs takes no arguments and is cut off after 60 seconds, so a hung read fails
        // the test instead of blocking.
        String lengths = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> output(() -> ReadExtraDGs.main(new String[0])));
        assertTrue(lengths.contains("DG1 length: 93") && lengths.contains("DG6 not found or error")
                && lengths.contains("COM length: 25"), lengths);
        // With (?s) the regex spans lines and keeps only the digits after "DG2 length:"; more than
        // 32000 bytes shows the face group was read whole.
        assertTrue(Integer.parseInt(lengths.replaceAll("(?s).*DG2 length: (\\d+).*", "$1")) > 32000, lengths);

        // Unlike the REST ids, these labels count readers from 0.
        List<String> readers = assertTimeoutPreemptively(Duration.ofSeconds(30), TalvaDexReader::getPcscTerminals);
        assertEquals(List.of(" Reader 0: Virtual PCD 00 00", " Reader 1: Virtual PCD 00 01"), readers);
    }

    /**
     * Works like Runnable, but run may throw checked exceptions, which output passes on.
     */
    interface Tool {
        void run() throws Exception;
    }

    static String output(Tool tool) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush and UTF-8 keep the Arabic text intact in the buffer.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            tool.run();
        } finally {
            // Restored in finally, so a failing tool does not leave later tests writing into the
            // buffer.
            System.setOut(out);
        }
        // Decoded with the same charset it was written in.
        return buffer.toString("UTF-8");
    }
}
