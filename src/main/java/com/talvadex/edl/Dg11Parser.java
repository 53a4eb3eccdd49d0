/*
 * Reads a driving-categories data group laid out as nested tag-length-value records and renders it
 * as JSON. toJson calls extractCategories, which unpacks three layers in order: an outer record
 * with one of two accepted tags, a categories-info record, and inside that an integer count
 * followed by category records. Each category record is semicolon-separated text that fills a
 * Category by position. Any exception during extraction turns the output into a single error
 * object.
 */
package com.talvadex.edl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Dg11Parser {

    private static final int OUTER_TAG_1 = 0x6D;
    private static final int OUTER_TAG_2 = 0x62;
    private static final int TAG_CATEGORIES_INFO = 0x7F63;
    private static final int TAG_INTEGER = 0x02;
    private static final int TAG_CATEGORY = 0x87;

    /**
     * One decoded category record; fields are filled by position from the semicolon-separated text
     * and stay null when the text has too few fields.
     */
    public static class Category {
        public String category;
        public String dateOfIssue;
        public String dateOfExpiry;
        public String code;
        public String sign;
        public String value;
    }

    public static String toJson(byte[] dg11) {
        try {
            List<Category> categories = extractCategories(dg11);
            StringBuilder sb = new StringBuilder();
            sb.append("{\n");
            sb.append("  \"categoriesCount\": ").append(categories.size()).append(",\n");
            sb.append("  \"categories\": [\n");
            for (int i = 0; i < categories.size(); i++) {
                Category c = categories.get(i);
                if (i > 0) sb.append(",\n");
                sb.append("    {\n");
                sb.append("      \"category\": ").append(jsonString(c.category)).append(",\n");
                sb.append("      \"dateOfIssue\": ").append(jsonString(c.dateOfIssue)).append(",\n");
                sb.append("      \"dateOfExpiry\": ").append(jsonString(c.dateOfExpiry)).append(",\n");
                sb.append("      \"code\": ").append(jsonString(c.code)).append(",\n");
                sb.append("      \"sign\": ").append(jsonString(c.sign)).append(",\n");
                sb.append("      \"value\": ").append(jsonString(c.value)).append("\n");
                sb.append("    }");
            }
            sb.append("\n  ]\n}");
            return sb.toString();
        } catch (Exception e) {
            return "{\"error\": \"Parse failed: " + e.getMessage() + "\"}";
        }
    }

    public static List<Category> extractCategories(byte[] dg11) throws Exception {
        List<Category> results = new ArrayList<>();
        ByteArrayInputStream bis = new ByteArrayInputStream(dg11);
        int outerTag = readTag(bis);
        if (outerTag != OUTER_TAG_1 && outerTag != OUTER_TAG_2) {
            throw new Exception("Unexpected outer tag: 0x" + Integer.toHexString(outerTag));
        }
        int outerLen = readLength(bis);
        // The outer value gets its own stream, so later reads stop at the declared length instead
        // of running into trailing bytes.
        byte[] innerBytes = new byte[outerLen];
        bis.read(innerBytes);
        ByteArrayInputStream inner = new ByteArrayInputStream(innerBytes);
        int catInfoTag = readTag(inner);
        if (catInfoTag != TAG_CATEGORIES_INFO) {
            throw new Exception("Expected 0x7F63 (Categories Info), got 0x" + Integer.toHexString(catInfoTag));
        }
        int catInfoLen = readLength(inner);
        byte[] catInfoBytes = new byte[catInfoLen];
        inner.read(catInfoBytes);
        ByteArrayInputStream catStream = new ByteArrayInputStream(catInfoBytes);
        int intTag = readTag(catStream);
        if (intTag != TAG_INTEGER) {
            throw new Exception("Expected 0x02, got 0x" + Integer.toHexString(intTag));
        }
        int intLen = readLength(catStream);
        // The count is a big-endian unsigned value of intLen bytes; for the bytes 0x02 0x01 0x03,
        // the tag is 0x02, the length is 1 and the count is 3.
        int totalCat = 0;
        for (int i = 0; i < intLen; i++) {
            totalCat = (totalCat << 8) | catStream.read();
        }
        // The loop stops at the declared count or when the bytes run out, whichever comes first. A
        // record with an unexpected tag is logged and its value skipped, but it still uses up one
        // slot of the count.
        for (int i = 0; i < totalCat && catStream.available() > 0; i++) {
            int tag = readTag(catStream);
            if (tag != TAG_CATEGORY) {
                System.out.println("[Dg11Parser] Expected 0x87, got 0x" + Integer.toHexString(tag));
                catStream.skip(readLength(catStream));
                continue;
            }
            int len = readLength(catStream);
            byte[] value = new byte[len];
            catStream.read(value);
            String rawStr = new String(value);
            // The limit of -1 keeps trailing empty fields, so "A;x;y;;;" yields six parts with
            // empty code, sign and value, while "A;x;y" yields three and leaves those fields null;
            // both cases become JSON null through jsonString.
            String[] parts = rawStr.split(";", -1);
            Category c = new Category();
            if (parts.length > 0) c.category = parts[0];
            if (parts.length > 1) c.dateOfIssue = parts[1];
            if (parts.length > 2) c.dateOfExpiry = parts[2];
            if (parts.length > 3) c.code = parts[3];
            if (parts.length > 4) c.sign = parts[4];
            if (parts.length > 5) c.value = parts[5];
            results.add(c);
        }
        return results;
    }

    /**
     * Returns a one-byte tag unless its low five bits are all set; then following bytes are
     * shifted in while each has bit 0x80 set, so 0x7F 0x63 gives 0x7F63.
     */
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

    /**
     * A byte below 0x80 is the length itself. Otherwise its low seven bits count up to four
     * big-endian length bytes, so 0x82 0x01 0x00 gives 256. Only this long form is checked against
     * the bytes still available.
     */
    private static int readLength(InputStream in) throws Exception {
        int b = in.read();
        if (b < 0) throw new Exception("EOF while reading length");
        if (b < 0x80) return b;
        int numBytes = b & 0x7F;
        if (numBytes > 4) throw new Exception("Invalid length encoding");
        int len = 0;
        for (int i = 0; i < numBytes; i++) {
            int next = in.read();
            if (next < 0) throw new Exception("EOF while reading length");
            len = (len << 8) | next;
        }
        if (len < 0 || len > in.available()) throw new Exception("Length exceeds available data");
        return len;
    }

    /**
     * Null and empty strings both become JSON null; otherwise backslashes and double quotes are
     * escaped.
     */
    private static String jsonString(String s) {
        if (s == null || s.isEmpty()) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
