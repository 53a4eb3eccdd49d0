/*
 * Pulls EAP public keys out of a security-infos data group. extractPublicKeys checks the outer tag
 * and reads the declared value with Bouncy Castle. If the first ASN.1 object is a SET, it keeps
 * each SEQUENCE whose first item is the ID_EAP_KEY OID and whose second item is a key sequence of
 * one or two elements. Each kept key is re-encoded, tried as a DH and then as an EC public key,
 * and collected as an EapPublicKeyInfo. toJson renders the list with a count, or an error object
 * on any exception.
 */
package com.talvadex.edl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;

/**
 * Parser for DG14 — Security Infos
 * <p>
 * DG14 contains SecurityInfos — a SET of SecurityInfo structures.
 * Each SecurityInfo handled here is a SEQUENCE of:
 * - protocol OID
 * - key structure: an optional key id followed by the encoded public key
 * <p>
 * Only SecurityInfos with the OID {@code ID_EAP_KEY} are extracted.
 */
public class Dg14Parser {

    private static final int OUTER_TAG_DG14 = 0x6E;

    // OID of the SecurityInfo that carries an EAP public key
    private static final String ID_EAP_KEY = "1.0.18013.3.3.1";

    public static class EapPublicKeyInfo {
        public int keyId;                // -1 if no key id is present
        public String algorithm;         // e.g., "DH", "EC"
        public String format;            // e.g., "X.509"
        public String publicKeyBase64;   // raw encoded public key bytes
    }

    public static String toJson(byte[] dg14) {
        try {
            List<EapPublicKeyInfo> keys = extractPublicKeys(dg14);
            StringBuilder sb = new StringBuilder();
            sb.append("{\n");
            sb.append("  \"keysCount\": ").append(keys.size()).append(",\n");
            sb.append("  \"keys\": [\n");
            for (int i = 0; i < keys.size(); i++) {
                EapPublicKeyInfo k = keys.get(i);
                if (i > 0) sb.append(",\n");
                sb.append("    {\n");
                sb.append("      \"keyId\": ").append(k.keyId).append(",\n");
                sb.append("      \"algorithm\": ").append(jsonString(k.algorithm)).append(",\n");
                sb.append("      \"format\": ").append(jsonString(k.format)).append(",\n");
                sb.append("      \"publicKeyBase64\": ").append(jsonString(k.publicKeyBase64)).append("\n");
                sb.append("    }");
            }
            sb.append("\n  ]\n}");
            return sb.toString();
        } catch (Exception e) {
            return "{\"error\": \"Parse failed: " + e.getMessage() + "\"}";
        }
    }

    /**
     * Extract EAP public keys from DG14.
     */
    public static List<EapPublicKeyInfo> extractPublicKeys(byte[] dg14) throws Exception {
        ByteArrayInputStream bis = new ByteArrayInputStream(dg14);
        // Outer Tag 0x6E
        int outerTag = readTag(bis);
        if (outerTag != OUTER_TAG_DG14) {
            throw new Exception("Unexpected outer tag: 0x" + Integer.toHexString(outerTag));
        }
        int outerLen = readLength(bis);
        byte[] valueBytes = new byte[outerLen];
        bis.read(valueBytes);
        // The value is a SET (0x31) of SecurityInfo structures
        List<EapPublicKeyInfo> results = new ArrayList<>();
        // Only the first object in the value is read and anything after it is ignored; a value
        // that is not a SET yields an empty list rather than an error.
        ASN1InputStream asn1is = new ASN1InputStream(valueBytes);
        ASN1Primitive obj = asn1is.readObject();
        if (!(obj instanceof ASN1Set)) {
            asn1is.close();
            return results;
        }
        ASN1Set set = (ASN1Set) obj;
        for (int i = 0; i < set.size(); i++) {
            ASN1Encodable element = set.getObjectAt(i);
            // Non-sequences and sequences with fewer than two items are skipped without notice.
            if (!(element instanceof ASN1Sequence)) continue;
            ASN1Sequence secInfo = (ASN1Sequence) element;
            if (secInfo.size() < 2) continue;
            // The cast assumes the first item is an OID. If it is not, the ClassCastException ends
            // the whole extraction, and toJson returns an error object instead of a partial list.
            ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) secInfo.getObjectAt(0);
            // getId gives the dotted form, so this is an exact string comparison with the
            // constant.
            if (!ID_EAP_KEY.equals(oid.getId())) continue;
            // Grab the EAP public key structure
            ASN1Encodable keyWrapperObj = secInfo.getObjectAt(1);
            if (!(keyWrapperObj instanceof ASN1Sequence)) continue;
            ASN1Sequence keyWrapper = (ASN1Sequence) keyWrapperObj;
            int keyId = -1;
            ASN1Primitive keyData = null;
            // Two items mean key id then key, and the cast requires the first to be an INTEGER.
            // One item means the key alone, with keyId left at -1. Any other size leaves keyData
            // null, so the entry is skipped at the check below.
            if (keyWrapper.size() == 2) {
                // If size is 2, it contains the key id and the key data
                keyId = ((ASN1Integer) keyWrapper.getObjectAt(0)).getValue().intValue();
                keyData = keyWrapper.getObjectAt(1).toASN1Primitive();
            } else if (keyWrapper.size() == 1) {
                keyData = keyWrapper.getObjectAt(0).toASN1Primitive();
            }
            if (keyData == null) continue;
            // The key element is re-encoded from its parsed form; these bytes go to both key
            // factories and to the Base64 output.
            byte[] keyEncoded = keyData.getEncoded();
            // Try to parse as public key (DH or EC)
            PublicKey pubKey = null;
            // DH is tried first and EC second. Exceptions from both are swallowed, leaving pubKey
            // null, so the entry is still added with algorithm Unknown.
            try {
                X509EncodedKeySpec spec = new X509EncodedKeySpec(keyEncoded);
                KeyFactory kf = KeyFactory.getInstance("DH");
                pubKey = kf.generatePublic(spec);
            } catch (Exception e) {
                try {
                    X509EncodedKeySpec spec = new X509EncodedKeySpec(keyEncoded);
                    KeyFactory kf = KeyFactory.getInstance("EC");
                    pubKey = kf.generatePublic(spec);
                } catch (Exception e2) {
                }
            }
            EapPublicKeyInfo info = new EapPublicKeyInfo();
            info.keyId = keyId;
            // The Base64 of the encoded key is kept whether or not decoding succeeded.
            info.publicKeyBase64 = Base64.getEncoder().encodeToString(keyEncoded);
            if (pubKey != null) {
                info.algorithm = pubKey.getAlgorithm();
                info.format = pubKey.getFormat();
            } else {
                info.algorithm = "Unknown";
                info.format = "X.509";
            }
            results.add(info);
        }
        // The stream is closed here and on the early return for a value that is not a SET.
        asn1is.close();
        return results;
    }

    /**
     * If the first byte's low five bits are all ones, further bytes are shifted in while bit 0x80
     * is set, so 0x6E stays one byte and 0x7F 0x63 becomes 0x7F63.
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
     * A first byte under 0x80 is the length. Otherwise its low seven bits count up to four
     * big-endian length bytes; for example, 0x81 0xC8 gives 200, and the result must not exceed
     * the bytes left.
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
     * Escapes backslashes and quotes; null becomes JSON null.
     */
    private static String jsonString(String s) {
        if (s == null) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
