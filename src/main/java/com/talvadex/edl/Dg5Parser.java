/*
 * Reads a DG5 image block, encoded as BER-TLV, in three independent ways: toJson builds a JSON
 * summary with the image in Base64, extractImage returns only the image bytes, and
 * extractImageType returns only the image-type byte. Each public method parses the input afresh
 * with readTag and readLength and keeps no state between calls. toJson reports failures as an
 * error object, while the two extract methods fall back to null and to TYPE_JPEG.
 */
package com.talvadex.edl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Base64;

/**
 * DG5 — Image
 *
 * Structure:
 *   Outer tag : 67
 *   Inner tags:
 *     0x89   — Image type (1 byte: 3 = JPEG, 4 = JPEG 2000)
 *     0x5F43 — Raw image data
 */
public class Dg5Parser {

    // ── DG5 tags ──────────────────────────────────────────────────────────────

    private static final int OUTER_TAG_DG5 = 0x67;
    /**
     * 0x89 is a single-byte tag because its low five bits are not all set; 0x5F43 takes two bytes
     * because 5F ends in five set bits.
     */
    private static final int TAG_IMG_TYPE  = 0x89; // 3 = JPEG, 4 = JPEG 2000
    private static final int TAG_IMG_DATA  = 0x5F43; // JPEG/JPEG 2000 data.

    public static final int TYPE_JPEG     = 3;
    public static final int TYPE_JPEG2000 = 4;

    // ── Returns summary, including the image as Base64 ───────────────────────

    public static String toJson(byte[] dg5) {
        // Never throws; parse failures come back as an error object.
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(dg5);

            int outerTag = readTag(bis);
            if (outerTag != OUTER_TAG_DG5) {
                return "{\"error\": \"Unexpected outer tag: 0x" + Integer.toHexString(outerTag) + "\"}";
            }
            int outerLen = readLength(bis);
            byte[] innerBytes = new byte[outerLen];
            // readLength has already bounded outerLen by the bytes remaining, so this read fills
            // the array.
            bis.read(innerBytes);

            ByteArrayInputStream inner = new ByteArrayInputStream(innerBytes);

            int imageType = 0;
            // Stays null, and prints as JSON null, if no image-type element is present; a repeated
            // element overwrites the earlier one.
            String mimeType = null;
            byte[] imageBytes = null;

            while (inner.available() > 0) {
                int tag = readTag(inner);
                int len = readLength(inner);
                byte[] value = new byte[len];
                inner.read(value);

                switch (tag) {
                    case TAG_IMG_TYPE -> {
                        // Only the first byte counts; an empty value throws and yields the error
                        // object.
                        imageType = value[0] & 0xFF;
                        mimeType = imageType == TYPE_JPEG     ? "image/jpeg" :
                                     imageType == TYPE_JPEG2000 ? "image/jpeg2000" :
                                                                   "application/octet-stream";
                    }
                    case TAG_IMG_DATA -> imageBytes = value;
                    // Unknown tags are logged by tag and length only and otherwise skipped.
                    default           -> System.out.println("[Dg5Parser] Unknown tag: 0x" + Integer.toHexString(tag) +
                                               " len=" + len);
                }
            }

            // Build summary JSON
            int size = imageBytes != null ? imageBytes.length : 0;
            // Shows the first eight bytes in hex, or all of them when there are fewer, once the
            // image has at least four: 6 bytes give 12 hex digits, 3 bytes give "N/A".
            String magic = imageBytes != null && imageBytes.length >= 4
                          ? bytesToHex(Arrays.copyOf(imageBytes, Math.min(8, imageBytes.length)))
                          : "N/A";
            // Null for a missing or empty image, which prints as JSON null.
            String b64 = (imageBytes != null && imageBytes.length > 0) ? Base64.getEncoder().encodeToString(imageBytes) : null;

            StringBuilder sb = new StringBuilder();
            sb.append("{\n");
            sb.append("  \"mimeType\": ").append(jsonString(mimeType)).append(",\n");
            sb.append("  \"imageSizeBytes\": ").append(size).append(",\n");
            sb.append("  \"imageMagicHex\": ").append(jsonString(magic)).append(",\n");
            sb.append("  \"imageBase64\": ").append(jsonString(b64)).append("\n");
            sb.append("}");
            return sb.toString();

        } catch (Exception e) {
            return "{\"error\": \"Parse failed: " + e.getMessage() + "\"}";
        }
    }

    /** Returns the raw image bytes, or null if absent or unparsable */
    public static byte[] extractImage(byte[] dg5) {
        // Returns the value of the last 5F43 element, or null if there is none, if the outer tag
        // differs or if parsing throws.
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(dg5);
            int outerTag = readTag(bis);
            if (outerTag != OUTER_TAG_DG5) return null;
            int outerLen = readLength(bis);
            byte[] innerBytes = new byte[outerLen];
            bis.read(innerBytes);

            ByteArrayInputStream inner = new ByteArrayInputStream(innerBytes);
            int imageType = 0;
            byte[] imageBytes = null;
            while (inner.available() > 0) {
                int tag = readTag(inner);
                int len = readLength(inner);
                byte[] value = new byte[len];
                inner.read(value);
                // An empty 89 value makes value[0] throw, so this method then returns null.
                if (tag == TAG_IMG_TYPE) imageType = value[0] & 0xFF;
                if (tag == TAG_IMG_DATA) imageBytes = value;
            }
            return imageBytes;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Skips the outer tag without checking it and returns the first image-type byte found, as 0 to
     * 255; with no 89 element, or on any exception, it answers TYPE_JPEG.
     */
    public static int extractImageType(byte[] dg5) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(dg5);
            readTag(bis);
            int len = readLength(bis);
            byte[] inner = new byte[len];
            bis.read(inner);
            ByteArrayInputStream is = new ByteArrayInputStream(inner);
            while (is.available() > 0) {
                int t = readTag(is);
                int l = readLength(is);
                byte[] v = new byte[l];
                is.read(v);
                // Returns as soon as the type is seen, so elements after it are not parsed.
                if (t == TAG_IMG_TYPE) return v[0] & 0xFF;
            }
        } catch (Exception ignored) {}
        return TYPE_JPEG;
    }

    // ── TLV helpers ────────────────────────────────────────────────────────────

    private static int readTag(InputStream in) throws Exception {
        int b = in.read();
        if (b < 0) throw new Exception("EOF while reading tag");
        // When the first byte's low five bits are all set, further bytes follow while their top
        // bit is set: 5F 43 yields 0x5F43.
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
        // Up to four length bytes are accepted; 82 01 2C reads as 300.
        if (numBytes > 4) throw new Exception("Unsupported length encoding: " + numBytes + " length bytes");
        int len = 0;
        for (int i = 0; i < numBytes; i++) {
            int nb = in.read();
            if (nb < 0) throw new Exception("EOF while reading length");
            len = (len << 8) | nb;
        }
        // A length with the sign bit set, or one longer than the rest of this stream, is refused.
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
        // %X on a Byte prints negative values as unsigned, so (byte) 0xFF gives "FF".
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
