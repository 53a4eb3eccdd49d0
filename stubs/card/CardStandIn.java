/*
 * STAND-IN for the chip of an e-passport or an e-driving-licence (eDL), which are devices that
 * can't be had here. It connects as the card to a reader of vsmartcard's vpcd driver in the real
 * pcscd (TCP localhost 35963 is "Virtual PCD 00 00", 35964 "Virtual PCD 00 01") and answers the
 * APDUs a chip would: applet SELECT, GET CHALLENGE, EXTERNAL AUTHENTICATE doing BAC (passport) or
 * BAP (eDL) on the card side with keys from its own document, then 3DES secure messaging for
 * SELECT and READ BINARY (also by short file id). A wrong key gets 6300 and nothing is readable.
 * The document comes from a properties file (UTF-8): see passport.properties and edl.properties.
 * Run (jMRTD and Bouncy Castle on the classpath):
 *   java -cp <classpath> stubs/card/CardStandIn.java stubs/card/passport.properties 35963 [docNo dob doe]
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.imageio.ImageIO;
import javax.smartcardio.CommandAPDU;

import net.sf.scuba.data.Gender;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jmrtd.Util;
import org.jmrtd.lds.DisplayedImageInfo;
import org.jmrtd.lds.LDSFileUtil;
import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG7File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

public class CardStandIn {

    static final byte[] ATR = {0x3B, (byte) 0x85, (byte) 0x80, 0x01, 0x65, 0x50, 0x61, 0x73, 0x73, 0x50};
    static final byte[] PASSPORT_AID = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};
    static final byte[] EDL_AID = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x48, 0x02, 0x00};
    static final int DZA_DF = 0x0002;
    static final Charset ARABIC = Charset.forName("ISO-8859-6");

    final Properties doc;
    final boolean edl;
    final byte[] aid;
    final SecretKey kEnc, kMac;
    /** Files at the applet's level, by file id; for a DZA passport also the files of DF 0002. */
    final Map<Integer, byte[]> files = new HashMap<>(), dfFiles = new HashMap<>();
    final SecureRandom random = new SecureRandom();

    // Session state, cleared at power-on and reset.
    boolean appletSelected, inDf, efSelectedInDf;
    byte[] rndIC, selectedFile;
    SecretKey ksEnc, ksMac;
    long ssc;

    public static void main(String[] args) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        Properties doc = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]), StandardCharsets.UTF_8)) {
            doc.load(reader);
        }
        if (args.length > 4) { // another document number and dates on the same document
            doc.setProperty("documentNumber", args[2]);
            doc.setProperty("dateOfBirth", args[3]);
            doc.setProperty("dateOfExpiry", args[4]);
        }
        CardStandIn card = new CardStandIn(doc);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 35963;
        System.out.println("Card stand-in (" + doc.getProperty("type") + " " + doc.getProperty("documentNumber")
                + ") for the vpcd reader on port " + port);
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                System.out.println("Card inserted in the reader on port " + port);
                card.serve(new DataInputStream(socket.getInputStream()),
                        new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()))); // one segment an answer
            } catch (IOException e) {
                Thread.sleep(1000); // pcscd not up yet, or restarted: insert the card again
            }
        }
    }

    CardStandIn(Properties doc) throws Exception {
        this.doc = doc;
        this.edl = "edl".equals(doc.getProperty("type"));
        this.aid = edl ? EDL_AID : PASSPORT_AID;
        String number = get("documentNumber");
        byte[] keySeed;
        if (edl) {
            // BAP: the licence number padded to 9 characters, the dates, each with its check digit.
            String padded = (number + "<<<<<<<<<").substring(0, 9);
            String dob = get("dateOfBirth").substring(2), doe = get("dateOfExpiry").substring(2);
            String mrz = padded + MRZInfo.checkDigit(padded) + dob + MRZInfo.checkDigit(dob) + doe + MRZInfo.checkDigit(doe);
            keySeed = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(mrz.getBytes(StandardCharsets.UTF_8)), 16);
            makeEdlFiles();
        } else {
            keySeed = Util.computeKeySeed(number, get("dateOfBirth"), get("dateOfExpiry"), "SHA-1", true);
            makePassportFiles();
        }
        kEnc = Util.deriveKey(keySeed, Util.ENC_MODE);
        kMac = Util.deriveKey(keySeed, Util.MAC_MODE);
    }

    String get(String key) {
        return doc.getProperty(key, "");
    }

    List<String> list(String key) {
        return List.of(get(key).split("\\|"));
    }

    // ---------------------------------------------------------------- the vpcd link

    void serve(DataInputStream in, DataOutputStream out) throws IOException {
        while (true) {
            byte[] message = new byte[in.readUnsignedShort()];
            in.readFully(message);
            byte[] answer = null;
            if (message.length == 1) {
                switch (message[0]) {
                    case 0, 1, 2 -> reset(); // power off, power on, reset
                    case 4 -> answer = ATR;
                    default -> { }
                }
            } else {
                answer = process(message);
            }
            if (answer != null) {
                out.writeShort(answer.length);
                out.write(answer);
                out.flush();
            }
        }
    }

    void reset() {
        appletSelected = inDf = efSelectedInDf = false;
        rndIC = selectedFile = null;
        ksEnc = ksMac = null;
    }

    // ---------------------------------------------------------------- APDUs

    byte[] process(byte[] bytes) {
        try {
            CommandAPDU command = new CommandAPDU(bytes);
            if ((command.getCLA() & 0x0C) != 0x0C) ksEnc = ksMac = null; // a plain command ends the secure session
            if (ksEnc == null) {
                return handle(command.getINS(), command.getP1(), command.getP2(), command.getData(), command.getNe(), false);
            }
            return secureMessaging(command);
        } catch (Exception e) {
            e.printStackTrace();
            return sw(0x6F00);
        }
    }

    /** Answers data followed by the status word. */
    byte[] handle(int ins, int p1, int p2, byte[] data, int ne, boolean secured) throws GeneralSecurityException {
        switch (ins) {
            case 0xA4:
                if (p1 == 0x04) return selectApplet(data);
                if (!secured) return sw(0x6982);
                return selectFile(data.length == 2 ? ((data[0] & 0xFF) << 8) | (data[1] & 0xFF) : -1);
            case 0xB0:
                if (!secured) return sw(0x6982);
                if ((p1 & 0x80) != 0) {
                    byte[] sw = selectFile(LDSFileUtil.lookupFIDBySFI((byte) (p1 & 0x1F)));
                    if (sw[0] != (byte) 0x90) return sw;
                    return readBinary(p2, ne);
                }
                return readBinary(((p1 & 0x7F) << 8) | p2, ne);
            case 0xB1: // READ BINARY with the offset in a 0x54 object, answered in a 0x53 object
                if (!secured) return sw(0x6982);
                byte[] read = readBinary(((data[2] & 0xFF) << 8) | (data[3] & 0xFF), ne - 3);
                return read.length == 2 ? read : concat(tlv(0x53, Arrays.copyOf(read, read.length - 2)), sw(0x9000));
            case 0x84:
                if (!appletSelected) return sw(0x6985);
                rndIC = new byte[8];
                random.nextBytes(rndIC);
                return concat(rndIC, sw(0x9000));
            case 0x82:
                return externalAuthenticate(data);
            // A chip that supports Active Authentication answers INTERNAL AUTHENTICATE (88) with a
            // signature. This stub answers it, and every other instruction not listed above, with
            // 6D00.
            default:
                return sw(0x6D00);
        }
    }

    byte[] selectApplet(byte[] data) {
        if (!Arrays.equals(data, aid)) return sw(0x6A82);
        reset();
        appletSelected = true;
        return sw(0x9000);
    }

    /**
     * LDS files are found from anywhere. On a DZA card, 0002 selects DF 0002, and right after it
     * 0001 and 0002 select the DF's own files.
     */
    byte[] selectFile(int fid) {
        if (inDf && !efSelectedInDf && dfFiles.containsKey(fid)) {
            selectedFile = dfFiles.get(fid);
            efSelectedInDf = true;
            return sw(0x9000);
        }
        if (fid == DZA_DF && !dfFiles.isEmpty()) {
            inDf = true;
            efSelectedInDf = false;
            selectedFile = null;
            return sw(0x9000);
        }
        if (files.containsKey(fid)) {
            inDf = false;
            selectedFile = files.get(fid);
            return sw(0x9000);
        }
        return sw(0x6A82);
    }

    byte[] readBinary(int offset, int ne) {
        if (selectedFile == null) return sw(0x6986);
        if (offset >= selectedFile.length) return sw(0x6B00);
        int end = Math.min(selectedFile.length, offset + (ne == 0 ? 256 : ne));
        return concat(Arrays.copyOfRange(selectedFile, offset, end), sw(0x9000));
    }

    /** Card side of BAC / BAP (ICAO 9303 part 11, 4.3). */
    byte[] externalAuthenticate(byte[] data) throws GeneralSecurityException {
        if (rndIC == null || data.length != 40) return sw(0x6985);
        byte[] eIFD = Arrays.copyOf(data, 32);
        if (!Arrays.equals(mac(kMac, eIFD), Arrays.copyOfRange(data, 32, 40))) return sw(0x6300);
        byte[] s = cipher(Cipher.DECRYPT_MODE, kEnc, eIFD);
        if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), rndIC)) return sw(0x6300);
        byte[] rndIFD = Arrays.copyOf(s, 8), kIFD = Arrays.copyOfRange(s, 16, 32), kIC = new byte[16];
        random.nextBytes(kIC);
        byte[] eIC = cipher(Cipher.ENCRYPT_MODE, kEnc, concat(rndIC, rndIFD, kIC));
        byte[] seed = new byte[16];
        for (int i = 0; i < 16; i++) seed[i] = (byte) (kIFD[i] ^ kIC[i]);
        ksEnc = Util.deriveKey(seed, Util.ENC_MODE);
        ksMac = Util.deriveKey(seed, Util.MAC_MODE);
        ssc = 0;
        for (int i = 4; i < 8; i++) ssc = (ssc << 8) | (rndIC[i] & 0xFF);
        for (int i = 4; i < 8; i++) ssc = (ssc << 8) | (rndIFD[i] & 0xFF);
        rndIC = null;
        return concat(eIC, mac(kMac, eIC), sw(0x9000));
    }

    // ---------------------------------------------------------------- secure messaging

    /**
     * Checks the MAC over SSC, the padded header, DO87 and DO97, deciphers DO87, runs the command
     * and answers DO87, DO99 and DO8E. A badly MACed command ends the session (6988).
     */
    byte[] secureMessaging(CommandAPDU command) throws GeneralSecurityException {
        byte[] body = command.getData(), do87 = new byte[0], do87Value = null, do97 = new byte[0], do8e = null;
        for (int i = 0; i < body.length; ) {
            int start = i, tag = body[i++] & 0xFF, len = body[i++] & 0xFF;
            if (len == 0x81) len = body[i++] & 0xFF;
            else if (len == 0x82) { len = ((body[i] & 0xFF) << 8) | (body[i + 1] & 0xFF); i += 2; }
            byte[] whole = Arrays.copyOfRange(body, start, i + len);
            if (tag == 0x87 || tag == 0x85) { // DO85 (odd INS) has no 01 indicator
                do87 = whole;
                do87Value = Arrays.copyOfRange(body, tag == 0x87 ? i + 1 : i, i + len);
            }
            else if (tag == 0x97) do97 = whole;
            else if (tag == 0x8E) do8e = Arrays.copyOfRange(body, i, i + len);
            i += len;
        }
        ssc++;
        byte[] header = Util.pad(new byte[] {(byte) command.getCLA(), (byte) command.getINS(),
                (byte) command.getP1(), (byte) command.getP2()}, 8);
        if (do8e == null || !Arrays.equals(mac(ksMac, concat(counter(), header, do87, do97)), do8e)) {
            reset();
            return sw(0x6988);
        }
        byte[] data = new byte[0];
        if (do87Value != null) data = Util.unpad(cipher(Cipher.DECRYPT_MODE, ksEnc, do87Value));
        int ne = do97.length == 3 ? ((do97[2] & 0xFF) == 0 ? 256 : do97[2] & 0xFF) : 0;
        byte[] plain = handle(command.getINS(), command.getP1(), command.getP2(), data, ne, true);
        byte[] sw = Arrays.copyOfRange(plain, plain.length - 2, plain.length);
        byte[] answer = Arrays.copyOf(plain, plain.length - 2);
        ssc++;
        byte[] rdo87 = new byte[0];
        if (answer.length > 0) {
            rdo87 = tlv(0x87, concat(new byte[] {1}, cipher(Cipher.ENCRYPT_MODE, ksEnc, Util.pad(answer, 8))));
        }
        byte[] do99 = tlv(0x99, sw);
        byte[] rmac = mac(ksMac, concat(counter(), rdo87, do99));
        return concat(rdo87, do99, tlv(0x8E, rmac), sw);
    }

    byte[] counter() {
        byte[] out = new byte[8];
        for (int i = 0; i < 8; i++) out[i] = (byte) (ssc >>> (56 - 8 * i));
        return out;
    }

    static byte[] cipher(int mode, SecretKey key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, key, new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    /** ISO 9797-1 MAC algorithm 3 over the data padded with method 2. */
    static byte[] mac(SecretKey key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("ISO9797Alg3Mac", "BC");
        mac.init(key);
        return mac.doFinal(Util.pad(data, 8));
    }

    static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    /** BER-TLV with a one-byte tag or a two-byte tag (above 0xFF). */
    static byte[] tlv(int tag, byte[]... values) {
        byte[] value = concat(values);
        byte[] t = tag > 0xFF ? new byte[] {(byte) (tag >> 8), (byte) tag} : new byte[] {(byte) tag};
        byte[] l = value.length < 0x80 ? new byte[] {(byte) value.length}
                : value.length < 0x100 ? new byte[] {(byte) 0x81, (byte) value.length}
                : new byte[] {(byte) 0x82, (byte) (value.length >> 8), (byte) value.length};
        return concat(t, l, value);
    }

    // ---------------------------------------------------------------- the document's files

    void makePassportFiles() throws Exception {
        Gender gender = "F".equals(get("sex")) ? Gender.FEMALE : Gender.MALE;
        MRZInfo mrz = new MRZInfo(get("documentCode"), get("issuingState"), get("surname"), get("givenNames"),
                get("documentNumber"), get("nationality"), get("dateOfBirth"), gender, get("dateOfExpiry"),
                get("personalNumber"));
        byte[] face = image(true), signature = image(false);
        put(0x0101, new DG1File(mrz));
        put(0x0102, new DG2File(List.of(faceInfo(gender, face))));
        put(0x0107, new DG7File(List.of(new DisplayedImageInfo(DisplayedImageInfo.TYPE_SIGNATURE_OR_MARK, signature))));
        put(0x010B, new DG11File(get("nameOfHolder"), list("otherNames"), get("dg11PersonalNumber"),
                get("fullDateOfBirth"), list("placeOfBirth"), list("permanentAddress"), get("telephone"),
                get("profession"), get("title"), get("personalSummary"), get("proofOfCitizenship").getBytes(StandardCharsets.UTF_8),
                list("otherValidTDNumbers"), get("custodyInformation")));
        put(0x010C, new DG12File(get("issuingAuthority"), get("dateOfIssue"), list("namesOfOtherPersons"),
                get("endorsementsAndObservations"), get("taxOrExitRequirements"), face, signature,
                get("dateAndTimeOfPersonalization"), get("personalizationSystemSerialNumber")));
        // Only COM and DG1, DG2, DG7, DG11 and DG12 are made. An ICAO 9303 passport also holds
        // EF.SOD (011D), so selecting it here gets 6A82, and passive authentication cannot run
        // against this stub.
        put(0x011E, new COMFile("1.7", "4.0.0", new int[] {LDSFile.EF_DG1_TAG, LDSFile.EF_DG2_TAG,
                LDSFile.EF_DG7_TAG, LDSFile.EF_DG11_TAG, LDSFile.EF_DG12_TAG}));
        if ("DZA".equals(get("issuingState"))) {
            dfFiles.put(0x0001, concat(tlv(0x81, get("civilStatusFr").getBytes(StandardCharsets.ISO_8859_1)),
                    tlv(0x82, get("civilStatusAr").getBytes(ARABIC)),
                    tlv(0x83, get("commune").getBytes(StandardCharsets.ISO_8859_1))));
            dfFiles.put(0x0002, tlv(0xC4, get("addressAr").getBytes(ARABIC)));
        }
    }

    void put(int fid, LDSFile file) {
        files.put(fid, file.getEncoded());
    }

    /** eDL files in the layouts of the project's Dg1..Dg6 and Dg11 parsers. */
    void makeEdlFiles() throws Exception {
        ByteArrayOutputStream categories = new ByteArrayOutputStream(), categoryText = new ByteArrayOutputStream();
        List<String> entries = list("categories");
        for (String entry : entries) {
            String[] c = entry.split(";", -1); // code;validFrom;validTo[;restrictions in hex]
            categories.writeBytes(tlv(0x87, c[0].getBytes(StandardCharsets.US_ASCII), bcd(c[1]), bcd(c[2]),
                    c.length > 3 ? HexFormat.of().parseHex(c[3]) : new byte[0]));
            categoryText.writeBytes(tlv(0x87, entry.getBytes(StandardCharsets.UTF_8)));
        }
        byte[] count = tlv(0x02, new byte[] {(byte) entries.size()});
        files.put(0x0001, tlv(0x61,
                tlv(0x5F1F, lv(get("surname")), lv(get("givenNames")), bcd(get("dateOfBirth")), bcd(get("dateOfIssue")),
                        bcd(get("dateOfExpiry")), get("country").getBytes(StandardCharsets.US_ASCII),
                        lv(get("issuingAuthority")), lv(get("documentNumber"))),
                tlv(0x7F63, count, categories.toByteArray())));
        files.put(0x0002, tlv(0x6B, tlv(0x5F35, new byte[] {(byte) ("F".equals(get("sex")) ? 2 : 1)}),
                tlv(0x5F11, get("placeOfBirth").getBytes(StandardCharsets.UTF_8))));
        files.put(0x0003, tlv(0x6C, tlv(0x5F68, get("adminNumber").getBytes(StandardCharsets.UTF_8))));
        byte[] face = image(true), signature = image(false);
        files.put(0x0004, tlv(0x65, tlv(0x02, new byte[] {1}), tlv(0xA2, tlv(0x89, new byte[] {3}), tlv(0x5F40, face))));
        files.put(0x0005, tlv(0x67, tlv(0x89, new byte[] {3}), tlv(0x5F43, signature)));
        files.put(0x0006, tlv(0x75, tlv(0x7F61, tlv(0x02, new byte[] {1}),
                tlv(0x7F60, tlv(0x5F2E, faceInfo(Gender.UNSPECIFIED, face).getEncoded())))));
        files.put(0x000B, tlv(0x6D, tlv(0x7F63, count, categoryText.toByteArray())));
    }

    /** ISO 19794-5 face record holding one JPEG. */
    static FaceInfo faceInfo(Gender gender, byte[] face) throws IOException {
        return new FaceInfo(List.of(new FaceImageInfo(gender, FaceImageInfo.EyeColor.UNSPECIFIED, 0,
                FaceImageInfo.HAIR_COLOR_UNSPECIFIED, FaceImageInfo.EXPRESSION_UNSPECIFIED, new int[3], new int[3],
                FaceImageInfo.FACE_IMAGE_TYPE_BASIC, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24,
                FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0, new FaceImageInfo.FeaturePoint[0], 60, 80,
                new ByteArrayInputStream(face), face.length, FaceImageInfo.IMAGE_DATA_TYPE_JPEG)));
    }

    static byte[] lv(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        return concat(new byte[] {(byte) bytes.length}, bytes);
    }

    /** yyyyMMdd as four BCD bytes. */
    static byte[] bcd(String date) {
        byte[] out = new byte[4];
        for (int i = 0; i < 4; i++) out[i] = (byte) Integer.parseInt(date.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    /**
     * A generated JPEG: a face (an oval with eyes and a mouth) of 360x480 with a photo's noise,
     * about 34 KB as a face image group holds, or a small signature stroke.
     */
    static byte[] image(boolean face) throws IOException {
        int width = face ? 360 : 60, height = face ? 480 : 30;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        if (face) g.scale(6, 6);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 60, 80);
        g.setColor(face ? new Color(200, 160, 120) : Color.BLUE);
        g.setStroke(new BasicStroke(2));
        if (face) {
            g.fillOval(10, 10, 40, 55);
            g.setColor(Color.BLACK);
            g.fillOval(20, 30, 5, 5);
            g.fillOval(35, 30, 5, 5);
            g.drawArc(22, 40, 16, 10, 200, 140);
        } else {
            g.drawPolyline(new int[] {5, 15, 22, 30, 38, 50, 55}, new int[] {20, 8, 22, 10, 24, 6, 18}, 7);
        }
        g.dispose();
        Random noise = new Random(1);
        for (int y = 0; face && y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = image.getRGB(x, y), n = noise.nextInt(48) - 24, pixel = 0;
                for (int shift = 0; shift < 24; shift += 8) {
                    pixel |= Math.max(0, Math.min(255, ((rgb >> shift) & 0xFF) + n)) << shift;
                }
                image.setRGB(x, y, pixel);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
