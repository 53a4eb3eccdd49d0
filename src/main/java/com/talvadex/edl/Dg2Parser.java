/*
 * Turns a DG2 holder-information block, encoded as BER-TLV, into a pretty-printed JSON object with
 * seven fields. toJson reads the outer tag and length, copies that many bytes into a second
 * stream, then walks the inner tag-length-value triples and decodes each known tag into a local
 * string. readTag and readLength advance the stream they are given, so each element must be read
 * as tag, then length, then value. Missing fields print as JSON null, and any exception becomes an
 * error object instead of propagating.
 */
package com.talvadex.edl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * DG2 — holder information
 *
 * Structure:
 *   Outer tag   : 6B
 *   Inner tags  : 5C — Tags Present list (lists which sub-tags follow)
 *                 5F35 — Gender
 *                 5F64 — Height (BCD, cm)
 *                 5F65 — Weight (BCD, kg)
 *                 5F66 — Eye color
 *                 5F67 — Hair color
 *                 5F11 — Place of birth (sometimes)
 *                 5F42 — Place of residence (sometimes)
 *
 * Gender: single byte — 1 = male, 2 = female, 9 = not specified
 * Height/Weight: BCD string e.g. "185" → 0x01 0x85
 */
public class Dg2Parser {

    /**
     * Multi-byte tags are held as their raw bytes packed big-endian, so 0x5F35 is the bytes 5F 35
     * exactly as readTag returns them.
     */
    private static final int TAG_TAGS_LIST        = 0x5C;
    private static final int TAG_GENDER           = 0x5F35;
    private static final int TAG_HEIGHT           = 0x5F64;
    private static final int TAG_WEIGHT           = 0x5F65;
    private static final int TAG_EYE              = 0x5F66;
    private static final int TAG_HAIR             = 0x5F67;
    private static final int TAG_POB              = 0x5F11;   // place of birth
    private static final int TAG_POR              = 0x5F42;   // place of residence

    private static final int OUTER_TAG_DG2        = 0x6B;

    /**
     * Never throws: every failure inside the try block comes back as an {"error": ...} object.
     */
    public static String toJson(byte[] dg2) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(dg2);

            int outerTag = readTag(bis);
            if (outerTag != OUTER_TAG_DG2) {
                return "{\"error\": \"Unexpected outer tag: 0x" + Integer.toHexString(outerTag) + "\"}";
            }
            // readLength has already rejected an outer length larger than what remains, so this
            // array never asks for more bytes than the input holds.
            int outerLen = readLength(bis);
            byte[] innerBytes = new byte[outerLen];
            int read = bis.read(innerBytes);
            if (read != outerLen) {
                return "{\"error\": \"Truncated DG2 data. Expected " + outerLen + " bytes, got " + read + "\"}";
            }

            // Walking a separate stream over the inner bytes stops the loop at the end of the DG2
            // content, so bytes after the outer element are ignored.
            ByteArrayInputStream inner = new ByteArrayInputStream(innerBytes);

            String gender = null;
            String height = null;
            String weight = null;
            String eyeColor = null;
            String hairColor = null;
            String placeOfBirth = null;
            String placeOfResidence = null;

            while (inner.available() > 0) {
                int tag = readTag(inner);
                int len = readLength(inner);
                byte[] value = new byte[len];
                int bytesRead = inner.read(value);
                // A short value ends the walk but keeps every field decoded before it.
                if (bytesRead < len) break;

                switch (tag) {
                    case TAG_TAGS_LIST -> { /* just a list of tag numbers, skip */ }
                    case TAG_GENDER    -> {
                        if (value.length >= 1) {
                            int gCode = value[0] & 0xFF;
                            switch (gCode) {
                                case 0x01 -> gender = "MALE";
                                case 0x02 -> gender = "FEMALE";
                                case 0x09 -> gender = "NOT_SPECIFIED";
                                // Other codes are kept as unpadded lowercase hex, so 0x03 gives
                                // "0x3"; an empty value leaves gender null.
                                default   -> gender = "0x" + Integer.toHexString(gCode);
                            }
                        }
                    }
                    // A repeated tag overwrites the earlier value; a BCD value that will not parse
                    // prints as "-1".
                    case TAG_HEIGHT    -> height           = String.valueOf(decodeBcdInt(value));
                    case TAG_WEIGHT    -> weight           = String.valueOf(decodeBcdInt(value));
                    // trim() strips leading and trailing characters up to U+0020, which covers
                    // spaces and NUL padding.
                    case TAG_EYE       -> eyeColor         = new String(value, StandardCharsets.UTF_8).trim();
                    case TAG_HAIR      -> hairColor        = new String(value, StandardCharsets.UTF_8).trim();
                    case TAG_POB       -> placeOfBirth     = new String(value, StandardCharsets.UTF_8).trim();
                    case TAG_POR       -> placeOfResidence = new String(value, StandardCharsets.UTF_8).trim();
                    // Unrecognised tags are logged with their raw hex value and never reach the
                    // JSON.
                    default            -> System.out.println("[Dg2Parser] Unknown tag: 0x" + Integer.toHexString(tag) +
                                                " len=" + len + " value=" + bytesToHex(value));
                }
            }

            StringBuilder sb = new StringBuilder();
            sb.append("{\n");
            sb.append("  \"gender\": ").append(jsonString(gender)).append(",\n");
            sb.append("  \"heightCm\": ").append(jsonString(height)).append(",\n");
            sb.append("  \"weightKg\": ").append(jsonString(weight)).append(",\n");
            sb.append("  \"eyeColor\": ").append(jsonString(eyeColor)).append(",\n");
            sb.append("  \"hairColor\": ").append(jsonString(hairColor)).append(",\n");
            sb.append("  \"placeOfBirth\": ").append(jsonString(placeOfBirth)).append(",\n");
            // The last field has no trailing comma so the object stays valid JSON; adding a field
            // means moving this comma.
            sb.append("  \"placeOfResidence\": ").append(jsonString(placeOfResidence)).append("\n");
            sb.append("}");

            return sb.toString();

        } catch (Exception e) {
            return "{\"error\": \"Parse failed: " + e.getMessage() + "\"}";
        }
    }

    /** Decode BCD-encoded integer: each byte holds two digits */
    private static int decodeBcdInt(byte[] bcd) {
        // Each BCD byte holds two decimal digits, so its hex form already spells the number: 01 85
        // gives "0185", parsed as 185.
        String hex = bytesToHex(bcd);
        try {
            return Integer.parseInt(hex);
        } catch (NumberFormatException e) {
            // A nibble above 9 such as 0x1A, an empty value (parseInt of "") or a number too large
            // for an int all end here.
            return -1;
        }
    }

    // ── TLV helpers ────────────────────────────────────────────────────────────

    private static int readTag(InputStream in) throws Exception {
        int b = in.read();
        if (b < 0) throw new Exception("EOF while reading tag");
        // When the low five bits of the first byte are all set, more tag bytes follow while each
        // has its top bit set, all shifted into one int: 5F then 35 stops after 35 and yields
        // 0x5F35.
        if ((b & 0x1F) == 0x1F) {
            int tag = b;
            do {
                b = in.read();
                if (b < 0) throw new Exception("EOF while reading tag");
                tag = (tag << 8) | b;
            } while ((b & 0x80) != 0);
            return tag;
        }
        return b;
    }

    private static int readLength(InputStream in) throws Exception {
        int b = in.read();
        if (b < 0) throw new Exception("EOF while reading length");
        // Short form: a first byte below 0x80 is the length itself. Long form: 0x81 to 0x84 give
        // the count of big-endian length bytes, so 82 01 2C means 300.
        if (b < 0x80) return b;
        int numBytes = b & 0x7F;
        if (numBytes > 4) throw new Exception("Unsupported length encoding: " + numBytes + " length bytes");
        int len = 0;
        for (int i = 0; i < numBytes; i++) {
            int nb = in.read();
            if (nb < 0) throw new Exception("EOF while reading length");
            len = (len << 8) | nb;
        }
        // Four length bytes can set the sign bit, which the negative check rejects; available()
        // bounds every length by what is left in this stream.
        if (len < 0 || len > in.available()) {
            throw new Exception("Length " + Integer.toUnsignedString(len) + " exceeds remaining data (" + in.available() + " bytes)");
        }
        return len;
    }

    private static String jsonString(String s) {
        if (s == null) return "null";
        // Backslashes are escaped before quotes, since the other order would double the backslash
        // added for each quote; a"b becomes "a\"b".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two uppercase hex digits; %X on a Byte treats negative values as
        // unsigned, so (byte) 0x85 prints "85".
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
