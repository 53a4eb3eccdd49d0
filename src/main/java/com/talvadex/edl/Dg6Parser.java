/*
 * Turns a DG6 data group into face images and a JSON summary. extractFaces walks nested
 * tag-length-value objects: an outer 0x75, a group template 0x7F61, a count, then one 0x7F60
 * template per entry. parseBIT unwraps an optional 0x7D wrapper and a context-specific header to
 * reach a 5F2E or 7F2E data block. parseIso19794_5 then reads face records from that block into
 * one results list shared across all entries. readTag and readLength decode every level, and
 * toJson runs the whole chain and reports each face's size, leading bytes and Base64 image.
 */
package com.talvadex.edl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class Dg6Parser {

    /**
     * Holds one decoded face: imageBytes is the encoded image as stored, and mimeType is chosen
     * from the record's image data type byte.
     */
    public static class FaceImage {
        public int width;
        public int height;
        public String mimeType;
        public byte[] imageBytes;
    }

    /**
     * Any exception from parsing becomes a single error object instead of propagating, so callers
     * always get a string back.
     */
    public static String toJson(byte[] dg6Data) {
        try {
            List<FaceImage> faces = extractFaces(dg6Data);
            StringBuilder sb = new StringBuilder();
            sb.append("{\n");
            sb.append("  \"faceCount\": ").append(faces.size()).append(",\n");
            sb.append("  \"faces\": [\n");
            for (int i = 0; i < faces.size(); i++) {
                FaceImage face = faces.get(i);
                if (i > 0) sb.append(",\n");
                sb.append("    {\n");
                sb.append("      \"width\": ").append(face.width).append(",\n");
                sb.append("      \"height\": ").append(face.height).append(",\n");
                sb.append("      \"mimeType\": ").append(jsonString(face.mimeType)).append(",\n");
                // A null image reports size 0 instead of failing.
                int imageSize = (face.imageBytes != null) ? face.imageBytes.length : 0;
                sb.append("      \"imageSizeBytes\": ").append(imageSize).append(",\n");
                // The hex preview covers at most the first 8 bytes and is only built for images of
                // 4 bytes or more, so a 3-byte image shows N/A.
                String magicHex = (face.imageBytes != null && face.imageBytes.length >= 4)
                        ? bytesToHex(Arrays.copyOf(face.imageBytes, Math.min(8, face.imageBytes.length))) : "N/A";
                sb.append("      \"imageMagicHex\": ").append(jsonString(magicHex)).append(",\n");
                // An absent or empty image becomes JSON null through jsonString, not an empty
                // string.
                String imageBase64 = (face.imageBytes != null && face.imageBytes.length > 0)
                        ? Base64.getEncoder().encodeToString(face.imageBytes) : null;
                sb.append("      \"imageBase64\": ").append(jsonString(imageBase64)).append("\n");
                sb.append("    }");
            }
            sb.append("\n  ]\n}");
            return sb.toString();
        } catch (Exception e) {
            return "{\"error\": \"Parse failed: " + e.getMessage() + "\"}";
        }
    }

    /**
     * Tag values as readTag returns them: multi-byte tags keep every byte, so 7F 61 on the wire
     * compares equal to 0x7F61.
     */
    private static final int OUTER_TAG_DG6 = 0x75;
    private static final int TAG_BGT = 0x7F61;
    private static final int TAG_COUNT = 0x02;
    private static final int TAG_BIT = 0x7F60;
    private static final int TAG_BDB_1 = 0x5F2E;
    private static final int TAG_BDB_2 = 0x7F2E;
    private static final int TAG_SMT = 0x7D;
    private static final int TAG_SMT_PV = 0x81;
    private static final int TAG_SMT_CG = 0x85;

    /**
     * Reads the outer object and parses inside a copy of its content, so later length checks are
     * made against that content only. The count's bytes form a big-endian number; for example, 02
     * 01 02 gives two entries. Faces from every entry are appended to one list in the order they
     * appear.
     */
    public static List<FaceImage> extractFaces(byte[] dg6Data) throws Exception {
        List<FaceImage> results = new ArrayList<>();
        ByteArrayInputStream is = new ByteArrayInputStream(dg6Data);

        int tag = readTag(is);
        if (tag != OUTER_TAG_DG6) {
            throw new Exception("Unexpected outer tag: 0x" + Integer.toHexString(tag));
        }
        int length = readLength(is);
        byte[] dg6Content = new byte[length];
        is.read(dg6Content);

        ByteArrayInputStream contentStream = new ByteArrayInputStream(dg6Content);
        
        tag = readTag(contentStream);
        if (tag != TAG_BGT) {
            throw new Exception("Expected 0x7F61 (BGT), found 0x" + Integer.toHexString(tag));
        }
        // The group template's length is read only to move the stream past it; its content is the
        // rest of the stream.
        length = readLength(contentStream);
        
        // Count field
        tag = readTag(contentStream);
        if (tag != TAG_COUNT) {
            throw new Exception("Expected 0x02 (Count), found 0x" + Integer.toHexString(tag));
        }
        int countLength = readLength(contentStream);
        int infoCount = 0;
        for (int i = 0; i < countLength; i++) {
            infoCount = (infoCount << 8) | contentStream.read();
        }

        // Parse individual BITs
        for (int i = 0; i < infoCount; i++) {
            tag = readTag(contentStream);
            // An entry with another tag is skipped by its own length but still uses up one of the
            // counted entries.
            if (tag != TAG_BIT) {
                System.out.println("[Dg6Parser] Expected 7F60, got 0x" + Integer.toHexString(tag));
                contentStream.skip(readLength(contentStream));
                continue;
            }
            length = readLength(contentStream);
            byte[] bitBytes = new byte[length];
            contentStream.read(bitBytes);
            parseBIT(bitBytes, results);
        }

        return results;
    }

    /**
     * Appends the faces found in one entry to results. The first object is either a 0x7D wrapper,
     * whose first inner object (of any tag) is parsed again recursively, or a header followed by
     * the data block.
     */
    private static void parseBIT(byte[] bitBytes, List<FaceImage> results) throws Exception {
        ByteArrayInputStream is = new ByteArrayInputStream(bitBytes);
        int tag = readTag(is);
        int length = readLength(is);
        
        if (tag == TAG_SMT) {
            // Secure Messaging Object wrapper
            byte[] smtBytes = new byte[length];
            is.read(smtBytes);
            
            ByteArrayInputStream smtIs = new ByteArrayInputStream(smtBytes);
            int pkgTag = readTag(smtIs);
            int pkgLen = readLength(smtIs);
            byte[] internalData = new byte[pkgLen];
            smtIs.read(internalData);
            
            // Recurse into the wrapped BIT data
            parseBIT(internalData, results);
            return;
        }
        
        // Any tag whose high nibble is A, such as 0xA1, counts as a header and is skipped. If
        // nothing follows it, tag stays the header tag and lands in the unrecognized branch.
        if ((tag & 0xF0) == 0xA0) {
            // Context-specific object: skip its content and read the next tag
            is.skip(length);
            if (is.available() > 0) {
                tag = readTag(is);
                length = readLength(is);
            }
        }

        if (tag == TAG_BDB_1 || tag == TAG_BDB_2) {
            byte[] bdbBytes = new byte[length];
            is.read(bdbBytes);
            parseIso19794_5(bdbBytes, results);
        } else {
            System.out.println("[Dg6Parser] Unrecognized BIT structure tag: 0x" + Integer.toHexString(tag));
        }
    }

    /**
     * Walks the face records of one data block and adds one FaceImage for each record that has
     * image bytes. A failure is printed and ends the walk, but faces already added stay in
     * results.
     */
    private static void parseIso19794_5(byte[] bdb, List<FaceImage> results) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(bdb);
            bis.skip(8); // 8-byte header prefix
            int recordLength = readInt32(bis); // Record Length of the header + facial record
            int numFaces = readInt16(bis);
            
            for (int i = 0; i < numFaces; i++) {
                // Masked to unsigned so that a length with the top bit set stays positive.
                long faceRecordLen = readInt32(bis) & 0xFFFFFFFFL;
                int numFeaturePoints = readInt16(bis);
                
                bis.skip(14); // Gender, Eye Color, Hair Color, Feature Mask, Expression, Pose
                // Skip feature points
                bis.skip(8 * numFeaturePoints);
                
                int faceImageType = bis.read();
                int imageDataType = bis.read(); // 0 = JPEG, otherwise JPEG 2000
                
                int width = readInt16(bis);
                int height = readInt16(bis);
                
                bis.skip(6); // image color space, source type, device type, quality
                
                // The image is what the face record length leaves after the 20-byte facial
                // information, the feature points and the 12-byte image information.
                long imageLength = faceRecordLen - 32 - 8L * numFeaturePoints;
                // Worked case: a record length of 10032 with 2 feature points gives 10032 - 32 -
                // 16 = 9984 image bytes. A length that is zero, negative or larger than the bytes
                // left goes to the next branch instead.
                if (imageLength > 0 && imageLength <= bis.available()) {
                    byte[] imageBytes = new byte[(int) imageLength];
                    bis.read(imageBytes);
                    
                    FaceImage face = new FaceImage();
                    face.width = width;
                    face.height = height;
                    face.mimeType = (imageDataType == 0) ? "image/jpeg" : "image/jpeg2000";
                    face.imageBytes = imageBytes;
                    results.add(face);
                } else if (bis.available() > 0) { // Fallback to rest of stream
                    byte[] imageBytes = new byte[bis.available()];
                    bis.read(imageBytes);
                    FaceImage face = new FaceImage();
                    face.width = width;
                    face.height = height;
                    face.mimeType = (imageDataType == 0) ? "image/jpeg" : "image/jpeg2000";
                    face.imageBytes = imageBytes;
                    results.add(face);
                }
            }
        } catch (Exception e) {
            System.out.println("[Dg6Parser] Failed to parse ISO19794-5: " + e.getMessage());
        }
    }

    private static int readInt32(InputStream is) throws Exception {
        // Big-endian, most significant byte first; for example, 00 00 27 30 gives 10032.
        return (is.read() << 24) | (is.read() << 16) | (is.read() << 8) | is.read();
    }
    
    private static int readInt16(InputStream is) throws Exception {
        // Big-endian; for example, 01 E0 gives 480.
        return (is.read() << 8) | is.read();
    }

    /**
     * A first byte whose low five bits are all set starts a multi-byte tag, and each following
     * byte is appended while its high bit is set. For 7F 61, 0x61 has bit 7 clear, so the tag ends
     * as 0x7F61; a single byte such as 0x75 is returned as is.
     */
    private static int readTag(InputStream is) throws Exception {
        int b = is.read();
        if (b < 0) throw new Exception("EOF while reading tag");
        if ((b & 0x1F) == 0x1F) {
            int tag = b;
            do {
                b = is.read();
                if (b < 0) throw new Exception("EOF while reading tag");
                tag = (tag << 8) | b;
            } while ((b & 0x80) != 0);
            return tag;
        }
        return b;
    }

    /**
     * The short form returns the byte itself. The long form 0x81 to 0x84 gives the number of
     * big-endian length bytes that follow; for example, 82 01 00 is 256. A long-form length larger
     * than the bytes left in the stream is rejected, which keeps callers' buffer sizes within the
     * input.
     */
    private static int readLength(InputStream is) throws Exception {
        int b = is.read();
        if (b < 0) throw new Exception("EOF while reading length");
        if (b < 0x80) {
            return b;
        }
        int numBytes = b & 0x7F;
        if (numBytes > 4) {
            throw new Exception("Unsupported length encoding: " + numBytes + " bytes");
        }
        int len = 0;
        for (int i = 0; i < numBytes; i++) {
            int next = is.read();
            if (next < 0) throw new Exception("EOF while reading length");
            len = (len << 8) | next;
        }
        if (len < 0 || len > is.available()) {
            throw new Exception("Invalid length: " + (len & 0xFFFFFFFFL) + ", remaining: " + is.available());
        }
        return len;
    }

    /**
     * Escapes only backslashes and double quotes; null becomes the bare JSON null.
     */
    private static String jsonString(String s) {
        if (s == null) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Uppercase hex with two digits per byte; null or empty input gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
