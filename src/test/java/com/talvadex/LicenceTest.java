package com.talvadex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.talvadex.model.License;
import com.talvadex.service.DataConnection;
import com.talvadex.utils.JwtUtilRsa;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class LicenceTest {

    @Autowired
    MockMvc mockMvc;
    @Autowired
    ObjectMapper objectMapper;

    @Test
    void checkCardBeforeTerminalListAnswersErrorResponse() throws Exception {
        DataConnection.curentTerminalList.clear();
        mockMvc.perform(get("/rest/id/checkCard").param("terminalId", "1"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("read_terminal_list_first "))
                .andExpect(jsonPath("$.status").value("400"));
    }

    @Test
    void noLicenceFilesMeansMissing() {
        assertTrue(JwtUtilRsa.isLicenseMissingOrExpiredd(objectMapper));
    }

    @Test
    void licenceDatesBindFromNumericDateAndIsoText() {
        License license = objectMapper.convertValue(Map.of(
                "issued_at", 1767225600,
                "expires_at", "2026-01-31T12:00:00Z"), License.class);
        assertEquals(1767225600000L, license.getIssuedAt().getTime());
        assertEquals(1769860800000L, license.getExpiresAt().getTime());
    }
}
