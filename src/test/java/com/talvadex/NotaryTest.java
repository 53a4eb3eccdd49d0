/*
 * Integration tests of the notary proxy endpoints, run against the server at NOTARY, which the
 * test properties add to the allowed URLs. The notary server keeps its records for as long as it
 * runs, so the save test measures the record count first and expects ids and counts relative to
 * it. A notaryUrl outside the allowed set gives 400. Requests without a notaryUrl go to the
 * default server, which the last test expects to be unreachable: check then answers 503 and save
 * answers 500.
 */
package com.talvadex;

import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Proxies to the notary stand-in that stubs/start.sh runs on localhost:8092, the one notary server
 * allowed besides the default.
 */
@SpringBootTest(properties = "notary.allowed-urls=" + NotaryTest.NOTARY)
@AutoConfigureMockMvc
class NotaryTest {

    /**
     * A compile-time constant, because it is concatenated into the SpringBootTest annotation; the
     * URL passed in each request must equal it exactly.
     */
    static final String NOTARY = "http://localhost:8092/api";

    @Autowired
    MockMvc mockMvc;

    @Test
    void savedRecordsGetTheirIdsAndAreCounted() throws Exception {
        // Records persist across tests and runs, so the ids are relative. With before = 5, the
        // saves must get ids 6 and 7 and the check must report 7. This assumes nothing else saves
        // to the same server in between.
        int before = count();
        mockMvc.perform(post("/api/notary/save").param("notaryUrl", NOTARY)
                        .contentType(MediaType.APPLICATION_JSON).content("{\"documentNumber\":\"AB1234567\"}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.id").value(before + 1));
        mockMvc.perform(post("/api/notary/save").param("notaryUrl", NOTARY)
                        .contentType(MediaType.APPLICATION_JSON).content("{\"documentNumber\":\"DL0012345\"}"))
                .andExpect(jsonPath("$.id").value(before + 2));
        mockMvc.perform(get("/api/notary/check").param("notaryUrl", NOTARY))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("UP"))
                .andExpect(jsonPath("$.records").value(before + 2));
        // A body that is not JSON must fail with 400.
        mockMvc.perform(post("/api/notary/save").param("notaryUrl", NOTARY)
                        .contentType(MediaType.APPLICATION_JSON).content("not json"))
                .andExpect(status().isBadRequest());
    }

    @Test
    void aNotaryUrlOutsideTheAllowedOnesIsNotCalled() throws Exception {
        // Port 8091 is not in the allowed set, and the error text repeats the rejected URL as
        // given.
        mockMvc.perform(get("/api/notary/check").param("notaryUrl", "http://localhost:8091"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("notaryUrl not allowed: http://localhost:8091"));
        // Save is rejected with 400 as well, whatever its body.
        mockMvc.perform(post("/api/notary/save").param("notaryUrl", "http://localhost:8091")
                        .contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isBadRequest());
    }

    @Test
    void anUnreachableNotaryServerIsAnError() throws Exception {
        // With no notaryUrl, the default server is used. The two endpoints report its absence
        // differently: 503 for check and 500 for save.
        mockMvc.perform(get("/api/notary/check"))
                .andExpect(status().isServiceUnavailable())
                .andExpect(jsonPath("$.error").exists());
        mockMvc.perform(post("/api/notary/save").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.error").exists());
    }

    /**
     * Reads the record count from a check of the NOTARY server. The jsonPath expectation first
     * makes sure that records is present and is a number of at least 0.
     */
    int count() throws Exception {
        String body = mockMvc.perform(get("/api/notary/check").param("notaryUrl", NOTARY))
                .andExpect(jsonPath("$.records", greaterThanOrEqualTo(0)))
                .andReturn().getResponse().getContentAsString();
        // The regex takes the digits after "records": from the raw body, so
        // {"status":"UP","records":12} gives 12. Because .* does not cross line breaks, this needs
        // the JSON on a single line.
        return Integer.parseInt(body.replaceAll(".*\"records\":(\\d+).*", "$1"));
    }
}
