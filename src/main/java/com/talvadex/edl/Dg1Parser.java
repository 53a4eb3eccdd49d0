/*
 * Turns a license data group into JSON by walking the records inside its outer header. Records are
 * read as tag, length and value until the stream is empty. Tag 0x5F1F is unpacked field by field,
 * tag 0x7F63 is scanned for 0x87 category records, and any other tag is skipped. The collected
 * fields are also joined into one '<'-separated mrz string, and any exception turns the output
 * into a single error object.
 */
package com.talvadex.edl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Parser for DG1 — MRZ data.
 * <p>
 * Structure:
 * <pre>
 * Outer TLV (tag and length are skipped)
 *   Tag 0x5F1F (MRZ Info)
 *     Family Name (length-prefixed)
 *     Given Names (length-prefixed)
 *     Date of Birth (4 bytes, BCD yyyyMMdd)
 *     Date of Issue (4 bytes, BCD yyyyMMdd)
 *     Date of Expiry (4 bytes, BCD yyyyMMdd)
 *     Country Code (3 bytes)
 *     Issuing Authority (length-prefixed)
 *     License Number (length-prefixed)
 *   Tag 0x7F63 (Driving Categories)
 *     Tag 0x87: Category entry
 *     Tag 0x87: Category entry
 *     ...
 * </pre>
 */
public class Dg1Parser {

    public static String toJson(byte[] dg1) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(dg1);
            // Skip outer tag and length
            skipTagAndLength(bis);
            String familyName = "", givenNames = "";
            String dob = "", doi = "", doe = "";
            String country = "", authority = "", licenseNumber = "";
            StringBuilder categories = new StringBuilder();
            while (bis.available() > 0) {
                int tag = readTag(bis);
                int len = readLength(bis);
                // Each value gets its own buffer, so parsing inside one record cannot read into
                // the next record.
                byte[] value = new byte[len];
                bis.read(value);
                if (tag == 0x5F1F) {
                    // Fields must be read in exactly this order, because each is found only by the
                    // bytes consumed before it: two length-prefixed strings, three 4-byte dates, a
                    // 3-byte country code, then two more length-prefixed strings.
                    ByteArrayInputStream info = new ByteArrayInputStream(value);
                    familyName = readLVString(info);
                    givenNames = readLVString(info);
                    dob = formatDate(readBytes(info, 4));
                    doi = formatDate(readBytes(info, 4));
                    doe = formatDate(readBytes(info, 4));
                    country = new String(readBytes(info, 3)).trim();
                    authority = readLVString(info);
                    licenseNumber = readLVString(info);
                } else if (tag == 0x7F63) {
                    ByteArrayInputStream catStream = new ByteArrayInputStream(value);
                    catStream.skip(3); // skip the 3-byte category count field
                    int catIndex = 0;
                    // Every record in the block is consumed, but only 0x87 records add an entry;
                    // catIndex counts only those, so commas separate exactly the kept entries.
                    while (catStream.available() > 0) {
                        int ctag = readTag(catStream);
                        int clen = readLength(catStream);
                        byte[] cval = new byte[clen];
                        catStream.read(cval);
                        if (ctag == 0x87) {
                            if (catIndex > 0) categories.append(",");
                            categories.append(parseCategoryJson(cval, catIndex));
                            catIndex++;
                        }
                    }
                }
            }
            // Dates lose their dashes here, so a date rendered as 1234-56-78 appears as 12345678.
            // An empty field still leaves its '<' separator.
            String mrz = familyName + "<" + givenNames + "<" + dob.replace("-", "") +
                    "<" + doi.replace("-", "") + "<" + doe.replace("-", "") + "<" + country + "<" + authority + "<" + licenseNumber;
            return "{\n" +
                    "  \"mrz\": " + jsonString(mrz) + ",\n" +
                    "  \"familyName\": " + jsonString(familyName) + ",\n" +
                    "  \"givenNames\": " + jsonString(givenNames) + ",\n" +
                    "  \"dateOfBirth\": " + jsonString(dob) + ",\n" +
                    "  \"dateOfIssue\": " + jsonString(doi) + ",\n" +
                    "  \"dateOfExpiry\": " + jsonString(doe) + ",\n" +
                    "  \"country\": " + jsonString(country) + ",\n" +
                    "  \"issuingAuthority\": " + jsonString(authority) + ",\n" +
                    "  \"licenseNumber\": " + jsonString(licenseNumber) + ",\n" +
                    "  \"categories\": [" + categories + "]\n" +
                    "}";
        } catch (Exception e) {
            return "{\"error\": \"Parse failed: " + e.getMessage() + "\"}";
        }
    }

    /**
     * A category value holds a single code byte, then a start date and an end date of four bytes
     * each, and any remaining bytes are reported as hex restrictions. If any step throws, the
     * entry falls back to the whole value as rawHex.
     */
    private static String parseCategoryJson(byte[] data, int index) {
        try {
            ByteArrayInputStream s = new ByteArrayInputStream(data);
            String code = new String(new byte[]{(byte) s.read()});
            String dateFrom = formatDate(readBytes(s, 4));
            String dateTo = formatDate(readBytes(s, 4));
            String restrictions = bytesToHex(readAllBytes(s));
            return "\n    {" +
                    "\"code\": " + jsonString(code) + ", " +
                    "\"validFrom\": " + jsonString(dateFrom) + ", " +
                    "\"validTo\": " + jsonString(dateTo) + ", " +
                    "\"restrictions\": " + jsonString(restrictions) + "}";
        } catch (Exception e) {
            return "\n    {\"rawHex\": \"" + bytesToHex(data) + "\"}";
        }
    }

    /**
     * Takes the first eight hex digits and splits them 4-2-2 with no range check, so the bytes
     * 0x12 0x34 0x56 0x78 give 1234-56-78. Fewer than four bytes give an empty string.
     */
    private static String formatDate(byte[] b) {
        if (b == null || b.length < 4) return "";
        String hex = bytesToHex(b).replace(" ", "");
        if (hex.length() >= 8) {
            String year = hex.substring(0, 4);
            String month = hex.substring(4, 6);
            String day = hex.substring(6, 8);
            return year + "-" + month + "-" + day;
        }
        return hex;
    }

    /**
     * A single length byte comes before the text. A zero length or the end of the stream gives an
     * empty string, and the decoded text is trimmed.
     */
    private static String readLVString(InputStream in) throws Exception {
        int len = in.read();
        if (len <= 0) return "";
        byte[] b = new byte[len];
        in.read(b);
        return new String(b).trim();
    }

    /**
     * Always returns count bytes; if fewer remain, the tail keeps its initial zeros.
     */
    private static byte[] readBytes(InputStream in, int count) throws Exception {
        byte[] b = new byte[count];
        in.read(b);
        return b;
    }

    private static byte[] readAllBytes(InputStream in) throws Exception {
        byte[] buf = new byte[in.available()];
        in.read(buf);
        return buf;
    }

    private static void skipTagAndLength(ByteArrayInputStream bis) throws Exception {
        readTag(bis);
        readLength(bis);
    }

    /**
     * A first byte with its low five bits all set starts a multi-byte tag, which is extended while
     * bit 0x80 is set, so 0x5F 0x1F gives 0x5F1F.
     */
    private static int readTag(InputStream in) throws Exception {
        int b = in.read();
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
     * Bytes below 0x80 are the length itself. The long form reads up to four big-endian bytes and
     * rejects results larger than what remains.
     */
    private static int readLength(InputStream in) throws Exception {
        int b = in.read();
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

    private static String jsonString(String s) {
        if (s == null) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Writes two uppercase hex digits per byte with no separator, so {0x0A, 0xFF} gives 0AFF; null
     * or empty input gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
