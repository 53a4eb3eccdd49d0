/*
 * Decodes a DG3 administrative-data block, encoded as BER-TLV, into a JSON object of four string
 * fields. It follows the same outer-then-inner walk as Dg2Parser, with its own copies of the tag,
 * length, escaping and hex helpers. Values are kept as text: the admin number as trimmed UTF-8,
 * both discriminators as unsigned decimal and the issuer number as uppercase hex. Any exception is
 * caught and returned as an error object.
 */
package com.talvadex.edl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * DG3 — administrative data
 *
 * Structure:
 *   Outer tag   : 6C
 *   Inner tags  : 5C — tags present list
 *                 5F68 — Admin number (text)
 *                 5F69 — Document Discriminator (1 byte)
 *                 5F6D — Data Discriminator (1 byte)
 *                 5F6A — ISO Issuer Identification Number (shown as hex)
 */
public class Dg3Parser {

    /**
     * Tag constants hold the raw tag bytes packed big-endian, matching how readTag builds
     * multi-byte tags.
     */
    private static final int TAG_TAGS_LIST           = 0x5C;
    private static final int TAG_ADMIN_NUMBER        = 0x5F68;
    private static final int TAG_DOC_DISC            = 0x5F69;
    private static final int TAG_DATA_DISC           = 0x5F6D;
    private static final int TAG_ID_NUMBER           = 0x5F6A;

    private static final int OUTER_TAG_DG3           = 0x6C;

    public static String toJson(byte[] dg3) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(dg3);

            int outerTag = readTag(bis);
            if (outerTag != OUTER_TAG_DG3) {
                return "{\"error\": \"Unexpected outer tag: 0x" + Integer.toHexString(outerTag) + "\"}";
            }
            // readLength has already checked the outer length against the remaining input, so the
            // read below can fill the array.
            int outerLen = readLength(bis);
            byte[] innerBytes = new byte[outerLen];
            int read = bis.read(innerBytes);
            if (read != outerLen) {
                return "{\"error\": \"Truncated DG3 data. Expected " + outerLen + " bytes, got " + read + "\"}";
            }

            ByteArrayInputStream inner = new ByteArrayInputStream(innerBytes);

            String adminNumber = null;
            String docDisc     = null;
            String dataDisc    = null;
            String idNumberHex = null;

            while (inner.available() > 0) {
                int tag = readTag(inner);
                int len = readLength(inner);
                byte[] value = new byte[len];
                int bytesRead = inner.read(value);
                // A short value ends the walk, keeping fields already decoded.
                if (bytesRead < len) break;

                switch (tag) {
                    case TAG_TAGS_LIST    -> { /* skip */ }
                    case TAG_ADMIN_NUMBER -> adminNumber = new String(value, StandardCharsets.UTF_8).trim();
                    // Only the first byte is used, as an unsigned number from 0 to 255; an empty
                    // value makes value[0] throw, and the whole call returns the error object.
                    case TAG_DOC_DISC     -> docDisc     = String.valueOf(value[0] & 0xFF);
                    case TAG_DATA_DISC    -> dataDisc    = String.valueOf(value[0] & 0xFF);
                    // The issuer number is not decoded, only shown as hex of its bytes: 12 34 56
                    // gives "123456".
                    case TAG_ID_NUMBER    -> idNumberHex = bytesToHex(value);
                    // Unknown tags are logged and skipped; a repeated known tag overwrites the
                    // earlier value.
                    default               -> System.out.println("[Dg3Parser] Unknown tag: 0x" + Integer.toHexString(tag) +
                                                " len=" + len + " value=" + bytesToHex(value));
                }
            }

            StringBuilder sb = new StringBuilder();
            sb.append("{\n");
            sb.append("  \"adminNumber\": ").append(jsonString(adminNumber)).append(",\n");
            sb.append("  \"documentDiscriminator\": ").append(jsonString(docDisc)).append(",\n");
            sb.append("  \"dataDiscriminator\": ").append(jsonString(dataDisc)).append(",\n");
            // The last field has no comma, so the object stays valid JSON.
            sb.append("  \"isoIssuerIdNumber\": ").append(jsonString(idNumberHex)).append("\n");
            sb.append("}");

            return sb.toString();

        } catch (Exception e) {
            return "{\"error\": \"Parse failed: " + e.getMessage() + "\"}";
        }
    }

    private static int readTag(InputStream in) throws Exception {
        int b = in.read();
        if (b < 0) throw new Exception("EOF while reading tag");
        // After a first byte whose low five bits are all set, tag bytes continue while the top bit
        // is set; 5F 68 yields 0x5F68.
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
        if (b < 0x80) return b;
        int numBytes = b & 0x7F;
        // More than four length bytes cannot fit in an int and are refused.
        if (numBytes > 4) throw new Exception("Unsupported length encoding: " + numBytes + " length bytes");
        int len = 0;
        for (int i = 0; i < numBytes; i++) {
            int nb = in.read();
            if (nb < 0) throw new Exception("EOF while reading length");
            len = (len << 8) | nb;
        }
        // A length with the sign bit set, or one beyond the bytes left in this stream, is refused.
        if (len < 0 || len > in.available()) {
            throw new Exception("Length " + Integer.toUnsignedString(len) + " exceeds remaining data (" + in.available() + " bytes)");
        }
        return len;
    }

    private static String jsonString(String s) {
        if (s == null) return "null";
        // The backslash is escaped first so the backslashes added before quotes are not doubled.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        // %X on a Byte prints negative values as unsigned, so (byte) 0xC8 gives "C8".
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
