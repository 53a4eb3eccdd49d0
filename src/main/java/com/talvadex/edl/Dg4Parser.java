/*
 * Parses a DG4 portrait block, encoded as BER-TLV, into Portrait objects and summarises them as
 * JSON. parsePortraits reads the outer element, skips the count element's tag, reads the count,
 * then decodes up to that many A2 instances. Each instance is walked through its own stream, so a
 * portrait's sub-tags cannot run into the next one. toJson calls parsePortraits and renders each
 * portrait with its size, leading bytes and Base64 image, turning any exception into an error
 * object.
 */
package com.talvadex.edl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * DG4 — Portrait images
 *
 * Structure:
 *   Outer tag  : 65
 *   Length     (DER)
 *   Count      : one tag byte, one length byte, then the count value
 *   A2         : one instance per portrait, with sub-tags
 *                  88   — timestamp (optional)
 *                  89   — image type (3 = JPEG, 4 = JPEG 2000)
 *                  5F40 — image data
 */
public class Dg4Parser {

    private static final int OUTER_TAG_DG4 = 0x65;
    /**
     * 0xA2 has low five bits 00010, so readTag returns it as a one-byte tag.
     */
    private static final int TAG_INSTANCE  = 0xA2;

    // ── Portrait tags ─────────────────────────────────────────────────
    private static final int TAG_TIMESTAMP = 0x88; // optional stamp
    private static final int TAG_IMG_TYPE  = 0x89; // 3 = JPEG, 4 = JPEG2000
    private static final int TAG_IMG_DATA  = 0x5F40; // image data

    /**
     * imageType values that map to a JPEG or JPEG 2000 MIME type; any other value maps to
     * application/octet-stream.
     */
    public static final int TYPE_JPEG     = 3;
    public static final int TYPE_JPEG2000 = 4;

    // ── Data structs ──────────────────────────────────────────────────────────

    public static class Portrait {
        public String timestamp;     // optional date/time stamp if present
        /**
         * Stays 0, and mimeType stays null, when the instance has no 89 element.
         */
        public int    imageType;
        public String mimeType;
        public byte[] imageBytes;
    }

    /**
     * Parse DG4 data into a list of portraits
     */
    public static List<Portrait> parsePortraits(byte[] dg4) throws Exception {
        // Unlike toJson, this method lets failures propagate as exceptions.
        List<Portrait> result = new ArrayList<>();
        ByteArrayInputStream bis = new ByteArrayInputStream(dg4);

        int outerTag = readTag(bis);
        if (outerTag != OUTER_TAG_DG4) {
            throw new Exception("Unexpected outer tag: 0x" + Integer.toHexString(outerTag));
        }
        int outerLen = readLength(bis);
        byte[] innerBytes = new byte[outerLen];
        // readLength has bounded outerLen by the remaining input, so this read fills the array.
        bis.read(innerBytes);

        ByteArrayInputStream inner = new ByteArrayInputStream(innerBytes);

        // ── count: skip the tag byte, then a single length byte ───────
        inner.read();
        // The count element is read by hand: its tag byte is skipped, then one length byte, then
        // that many big-endian count bytes, so length 01 followed by 05 gives a count of 5. On an
        // empty stream read() returns -1 and the count stays 0.
        int countLen = inner.read();
        int count = 0;
        for (int i = 0; i < countLen; i++) count = (count << 8) | (inner.read() & 0xFF);
        System.out.println("[Dg4Parser] Portrait count: " + count);

        // ── A2: instance per portrait ────────────────────────────────
        for (int p = 0; p < count && inner.available() > 0; p++) {
            // The loop ends at the declared count or when the inner bytes run out, whichever comes
            // first, so the list may be shorter than count.
            int instanceTag = readTag(inner);
            if (instanceTag != TAG_INSTANCE) {
                System.out.println("[Dg4Parser] Expected A2 instance tag, got 0x" + Integer.toHexString(instanceTag));
                // Stopping here returns the portraits already built instead of failing.
                break;
            }
            int instanceLen = readLength(inner);
            byte[] instanceBytes = new byte[instanceLen];
            inner.read(instanceBytes);

            ByteArrayInputStream inst = new ByteArrayInputStream(instanceBytes);
            Portrait portrait = new Portrait();

            // Sub-tags can come in any order; a repeated sub-tag overwrites the earlier one.
            while (inst.available() > 0) {
                int tag = readTag(inst);
                int len = readLength(inst);
                byte[] value = new byte[len];
                inst.read(value);

                switch (tag) {
                    // The stamp is not interpreted, only kept as uppercase hex of its bytes.
                    case TAG_TIMESTAMP -> portrait.timestamp = bytesToHex(value);
                    case TAG_IMG_TYPE  -> {
                        // An empty 89 value makes value[0] throw, which aborts the whole parse.
                        portrait.imageType = value[0] & 0xFF;
                        portrait.mimeType = portrait.imageType == TYPE_JPEG ? "image/jpeg" :
                                            portrait.imageType == TYPE_JPEG2000 ? "image/jpeg2000" :
                                            "application/octet-stream";
                    }
                    case TAG_IMG_DATA  -> portrait.imageBytes = value;
                    default            -> System.out.println("[Dg4Parser] Unknown portrait tag: 0x" + Integer.toHexString(tag));
                }
            }
            // A portrait is added even when it has no image data, so imageBytes may be null.
            result.add(portrait);
        }

        return result;
    }

    /** Returns summary JSON */
    public static String toJson(byte[] dg4) {
        // Any exception from parsePortraits, including an unexpected outer tag, becomes the error
        // object.
        try {
            List<Portrait> portraits = parsePortraits(dg4);
            StringBuilder sb = new StringBuilder();
            sb.append("{\n");
            // The count reported is the number of portraits parsed, not the count field read from
            // the data.
            sb.append("  \"portraitCount\": ").append(portraits.size()).append(",\n");
            sb.append("  \"portraits\": [\n");
            for (int i = 0; i < portraits.size(); i++) {
                Portrait p = portraits.get(i);
                // The comma goes before every portrait after the first, so the array has no
                // trailing comma.
                if (i > 0) sb.append(",\n");
                sb.append("    {\n");
                sb.append("      \"timestamp\": ").append(jsonString(p.timestamp)).append(",\n");
                sb.append("      \"mimeType\": ").append(jsonString(p.mimeType)).append(",\n");
                int size = p.imageBytes != null ? p.imageBytes.length : 0;
                sb.append("      \"imageSizeBytes\": ").append(size).append(",\n");
                // Shows up to the first eight bytes in hex when the image has at least four: a
                // 3-byte image gives "N/A", a 20-byte image 16 hex digits.
                String magic = p.imageBytes != null && p.imageBytes.length >= 4
                                ? bytesToHex(Arrays.copyOf(p.imageBytes, Math.min(8, p.imageBytes.length)))
                                : "N/A";
                sb.append("      \"imageMagicHex\": ").append(jsonString(magic)).append(",\n");
                // Base64 image
                String b64 = (p.imageBytes != null && p.imageBytes.length > 0) ? Base64.getEncoder().encodeToString(p.imageBytes) : null;
                // A missing or empty image prints as JSON null.
                sb.append("      \"imageBase64\": ").append(jsonString(b64)).append("\n");
                sb.append("    }");
            }
            sb.append("\n  ]\n}");
            return sb.toString();
        } catch (Exception e) {
            return "{\"error\": \"Parse failed: " + e.getMessage() + "\"}";
        }
    }

    private static int readTag(InputStream in) throws Exception {
        int b = in.read();
        if (b < 0) throw new Exception("EOF while reading tag");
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
        // Backslashes are escaped before quotes so the added backslashes are not doubled.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
