package com.talvadex.utils;

/**
 * Where a FieldValue comes from: the chip, or manual entry.
 */
public enum InfoSource {
    NFC,
    MANUAL
}
