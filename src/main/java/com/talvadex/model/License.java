package com.talvadex.model;

import com.talvadex.utils.CustomDateDeserializer;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;
import java.util.Map;

import lombok.Data;

/**
 * This class represents a license with its associated details.
 * It contains a set of annotations that allow it to be serialized to and deserialized from JSON.
 *
 */
@Data
public class License {

    /**
     * JSON keys are fixed here in snake_case, so renaming the Java fields leaves the wire format
     * unchanged.
     */
    @JsonProperty("license_id")
    private String licenseId;

    @JsonProperty("client_id")
    private String clientId;

    @JsonProperty("device_id")
    private String deviceId;

    /**
     * Both timestamps go through CustomDateDeserializer instead of Jackson's default date parsing.
     */
    @JsonProperty("issued_at")
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private Date issuedAt;

    @JsonDeserialize(using = CustomDateDeserializer.class)
    @JsonProperty("expires_at")
    private Date expiresAt;

    /**
     * Values are boxed Booleans that may be null, so unboxing one can throw.
     */
    private Map<String, Boolean> features;
}
