/*
 * Spring Boot integration tests that call the licence endpoints through MockMvc, with the
 * application context and its ObjectMapper, against a licence server that refuses every request.
 * They check that a refusal or an unreachable server comes back as a 400 with an error code, and
 * that nothing is written to public.pem or license.jwt in the working directory. They also check
 * that the current licence stays empty and how License binds its two dates. The unreachable case
 * points the service elsewhere by setting the system property license.server.url for one request
 * and clearing it afterwards.
 */
package com.talvadex;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.talvadex.model.License;
import com.talvadex.service.DataConnection;
import com.talvadex.utils.JwtUtilRsa;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The licence server here is the stand-in that stubs/start.sh runs on localhost:8091: it refuses
 * everything, so no licence ever exists.
 */
@SpringBootTest
@AutoConfigureMockMvc
class LicenceTest {

    @Autowired
    MockMvc mockMvc;
    @Autowired
    ObjectMapper objectMapper;

    @Test
    void checkCardBeforeTerminalListAnswersErrorResponse() throws Exception {
        // The terminal list is static and shared by the whole JVM, so it is cleared here to make
        // checkCard see no terminals whatever test ran before. The expected error text ends with a
        // space, and the match is exact.
        DataConnection.curentTerminalList.clear();
        mockMvc.perform(get("/rest/id/checkCard").param("terminalId", "1"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("read_terminal_list_first "))
                .andExpect(jsonPath("$.status").value("400"));
    }

    @Test
    void noLicenceFilesMeansMissing() {
        // The result depends on the working directory holding no licence files, which the refusal
        // test below also asserts.
        assertTrue(JwtUtilRsa.isLicenseMissingOrExpiredd(objectMapper));
    }

    @Test
    void licenceDatesBindFromNumericDateAndIsoText() {
        // The numeric issued_at is read as seconds and multiplied by 1000: 1767225600 becomes
        // 1767225600000 ms. The text expires_at is parsed as an ISO-8601 instant. The two values
        // are 2635200 s, or 30.5 days, apart.
        License license = objectMapper.convertValue(Map.of(
                "issued_at", 1767225600,
                "expires_at", "2026-01-31T12:00:00Z"), License.class);
        assertEquals(1767225600000L, license.getIssuedAt().getTime());
        assertEquals(1769860800000L, license.getExpiresAt().getTime());
    }

    @Test
    void theServerRefusesTheKeyAndTheLicenceAndNothingIsSaved() throws Exception {
        // The upstream 403 is answered as a 400, and the upstream status appears as "HTTP 403" in
        // the messages field.
        mockMvc.perform(get("/fetchPublicKey"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("license_server_refused"))
                .andExpect(jsonPath("$.messages", containsString("HTTP 403")));
        mockMvc.perform(get("/getLicence").param("clientId", "c1"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("license_server_refused"));
        // After both refusals, neither the key file nor the licence file may exist.
        assertFalse(Files.exists(Path.of("public.pem")) || Files.exists(Path.of("license.jwt")));

        // Refresh still answers its fixed text after a refusal, and the current licence then has
        // neither an id nor an expiry.
        mockMvc.perform(get("/refreshLicense")).andExpect(content().string("License refreshed"));
        mockMvc.perform(get("/getCurrentLicence"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.licenseId").doesNotExist())
                .andExpect(jsonPath("$.expiresAt").doesNotExist());
    }

    @Test
    void anUnreachableLicenceServerIsAnError() throws Exception {
        // Nothing listens on port 1, so the connection fails. The test relies on the property
        // being read when the request runs, not when the context starts.
        System.setProperty("license.server.url", "http://localhost:1");
        try {
            mockMvc.perform(get("/fetchPublicKey"))
                    .andExpect(status().isBadRequest())
                    .andExpect(jsonPath("$.error").value("license_server_unreachable"));
        } finally {
            // Cleared in finally so that later tests in the same JVM use the configured server
            // again, even if an expectation fails.
            System.clearProperty("license.server.url");
        }
    }
}
