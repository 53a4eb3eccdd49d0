package com.talvadex.model;

import java.util.Date;
import java.util.Map;

import lombok.Data;

/**
 * What the client is shown of the loaded license. Every field stays null when none is loaded.
 */
@Data
public class LicenseDTO {
    private String licenseId;
    private String clientId;
    private Date issuedAt;
    private Date expiresAt;
    private Map<String, Boolean> features;
}
