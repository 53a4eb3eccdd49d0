/*
 * Reads an Active Authentication key data group. extractKeyInfo checks the outer tag, takes the
 * declared number of bytes as an encoded public key, and tries to decode it first as RSA and then
 * as EC. The result always holds the raw bytes in Base64, plus the algorithm, format and bit
 * length when a key factory accepts them. toJson renders this as a flat JSON object, or as an
 * error object if tag or length parsing throws.
 */
package com.talvadex.edl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Parser for DG13.
 * <p>
 * DG13 contains the public key used for Active Authentication (AA).
 * The data is simply a DER-encoded SubjectPublicKeyInfo (X.509 SPKI).
 * <p>
 * Outer TLV: Tag 0x6F, then the raw SPKI bytes.
 */
public class Dg13Parser {

    private static final int OUTER_TAG_DG13 = 0x6F;

    public static class ActiveAuthKeyInfo {
        public String algorithm;         // e.g., "RSA", "EC"
        public String format;            // e.g., "X.509"
        public int bitLength;            // for RSA: modulus bit length
        public String publicKeyBase64;   // raw DER encoded public key
    }

    public static String toJson(byte[] dg13) {
        try {
            ActiveAuthKeyInfo info = extractKeyInfo(dg13);
            StringBuilder sb = new StringBuilder();
            sb.append("{\n");
            sb.append("  \"algorithm\": ").append(jsonString(info.algorithm)).append(",\n");
            sb.append("  \"format\": ").append(jsonString(info.format)).append(",\n");
            sb.append("  \"bitLength\": ").append(info.bitLength).append(",\n");
            sb.append("  \"publicKeyBase64\": ").append(jsonString(info.publicKeyBase64)).append("\n");
            sb.append("}");
            return sb.toString();
        } catch (Exception e) {
            return "{\"error\": \"Parse failed: " + e.getMessage() + "\"}";
        }
    }

    /**
     * Extract the AA public key info from DG13.
     */
    public static ActiveAuthKeyInfo extractKeyInfo(byte[] dg13) throws Exception {
        ByteArrayInputStream bis = new ByteArrayInputStream(dg13);
        // Outer Tag 0x6F
        int outerTag = readTag(bis);
        if (outerTag != OUTER_TAG_DG13) {
            throw new Exception("Unexpected outer tag: 0x" + Integer.toHexString(outerTag));
        }
        int outerLen = readLength(bis);
        byte[] keyBytes = new byte[outerLen];
        bis.read(keyBytes);
        // Try to decode as RSA
        PublicKey pubKey = null;
        // A failure in the RSA factory falls through to EC. If EC also fails, pubKey stays null
        // and the exception is dropped, so decoding problems never reach toJson.
        try {
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            pubKey = kf.generatePublic(spec);
        } catch (Exception e) {
            // Try EC
            try {
                X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
                KeyFactory kf = KeyFactory.getInstance("EC");
                pubKey = kf.generatePublic(spec);
            } catch (Exception e2) {
            }
        }
        ActiveAuthKeyInfo info = new ActiveAuthKeyInfo();
        // This is set before the decode check, so bytes that no factory accepts are still
        // reported.
        info.publicKeyBase64 = Base64.getEncoder().encodeToString(keyBytes);
        if (pubKey != null) {
            info.algorithm = pubKey.getAlgorithm();
            info.format = pubKey.getFormat();
            // Only RSA gives a bit length, taken from the modulus: a 2048-bit modulus gives 2048,
            // and EC keys report 0.
            if (pubKey instanceof RSAPublicKey) {
                info.bitLength = ((RSAPublicKey) pubKey).getModulus().bitLength();
            } else {
                info.bitLength = 0;
            }
        } else {
            // These fallback values apply when neither factory accepts the bytes; the format
            // matches the X509EncodedKeySpec that both attempts used.
            info.algorithm = "Unknown";
            info.format = "X.509";
            info.bitLength = 0;
        }
        return info;
    }

    /**
     * If the first byte's low five bits are all set, further bytes are shifted in while bit 0x80
     * is set; 0x6F has low bits 0x0F and so stays a one-byte tag.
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
     * Lengths below 0x80 are returned directly. 0x81 to 0x84 announce one to four big-endian
     * bytes, and the result is checked against what remains in the stream.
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
     * Unlike the DG11 parser, an empty string is written as "" and only null becomes JSON null.
     */
    private static String jsonString(String s) {
        if (s == null) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
