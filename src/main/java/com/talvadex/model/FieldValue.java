package com.talvadex.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One value of a document and where it comes from (NFC when read from the chip, MANUAL when it is
 * left for later entry).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FieldValue {
    private String source;
    private String value;
}
