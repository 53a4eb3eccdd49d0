/*
 * Reads an e-passport chip from the first PC/SC reader and exports its images. main connects to
 * the card and performs BAC with a fixed key. It then parses DG1 and DG2 and writes the first face
 * image, then the first DG7 image, both through saveFaceImage. Next it parses DG11 and DG12, and
 * finally prints the gender and the card's ATR via bytesToHex. saveFaceImage decodes the raw image
 * bytes by way of a temporary file and re-encodes them as JPEG. The card is disconnected only when
 * the whole sequence completes without an early return or exception.
 */
package com.talvadex.old;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.imageio.ImageIO;
import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import net.sf.scuba.smartcards.APDUEvent;
import net.sf.scuba.smartcards.APDUListener;
import net.sf.scuba.smartcards.CardService;

import org.jmrtd.BACKey;
import org.jmrtd.PassportService;
import org.jmrtd.lds.DisplayedImageInfo;
import org.jmrtd.lds.LDSFileUtil;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG7File;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

public class Pasport {
    public static void main(String[] args) {
        try {
            // The property must be set before TerminalFactory.getDefault, because the JDK's PC/SC
            // provider reads it to locate the native library when it loads.
            System.setProperty("sun.security.smartcardio.library", "/usr/lib/x86_64-linux-gnu/libpcsclite.so.1");
            TerminalFactory factory = TerminalFactory.getDefault();
            List<CardTerminal> terminals = factory.terminals().list();
            if (terminals.isEmpty()) {
                System.out.println("No smart card readers found.");
                return;
            }
            String documentNumber = "100000001";
            String dateOfBirth = "800202";
            String dateOfExpiry = "300505";
            // The BAC key is derived from these three MRZ fields, so they must match the chip's
            // own MRZ or doBAC fails and control jumps to the inner catch.
            BACKey key = new BACKey(documentNumber, dateOfBirth, dateOfExpiry);
            // Use the first available terminal
            CardTerminal ct = terminals.get(0);
            System.out.println("Connected to terminal: " + ct.getName());
            try {
                // Connect to the card
                Card card = ct.connect("*");
                System.out.println("Card connected: " + card);
                if (!terminals.isEmpty()) {
                    CardService cs = CardService.getInstance(ct);
                    cs.addAPDUListener(new APDUListener() {
                        @Override
                        public void exchangedAPDU(APDUEvent event) {
                            System.out.println("APDU: " + event);
                        }
                    });
                    // Unlike TalvaDexReader, the second size here is 224 rather than 256.
                    PassportService ps = new PassportService(cs, 256, 224, false, false);
                    // Opening, selecting the passport applet and then running BAC must happen in
                    // this order, because the data groups read below are only readable over the
                    // secure channel that doBAC sets up.
                    ps.open();
                    ps.sendSelectApplet(true);
                    ps.doBAC(key);
                    InputStream dg1Stream = ps.getInputStream(PassportService.EF_DG1);
                    DG1File dg1 = (DG1File) LDSFileUtil.getLDSFile(PassportService.EF_DG1, dg1Stream);
                    InputStream dg2Stream = ps.getInputStream(PassportService.EF_DG2);
                    DG2File dg2 = (DG2File) LDSFileUtil.getLDSFile(PassportService.EF_DG2, dg2Stream);
                    List<FaceInfo> faceInfos = dg2.getFaceInfos();
                    // Returning here, or at either check below, also skips the DG7 to DG12 reads,
                    // the ATR print and card.disconnect.
                    if (faceInfos.isEmpty()) {
                        System.out.println("No facial image found in passport");
                        return;
                    }
                    FaceInfo faceInfo = faceInfos.get(0);
                    List<FaceImageInfo> faceImages = faceInfo.getFaceImageInfos();
                    if (faceImages.isEmpty()) {
                        System.out.println("No image data in face info");
                        return;
                    }
                    FaceImageInfo faceImage = faceImages.get(0);
                    // Both exported images use DG1's personal number as a file-name suffix. An
                    // empty personal number therefore gives plain names such as "faceImage.jpg".
                    saveFaceImage(faceImage.getImageLength(), faceImage.getImageInputStream(), "/home/user", "faceImage" + dg1.getMRZInfo().getPersonalNumber());

                    InputStream dg7Stream = ps.getInputStream(PassportService.EF_DG7);
                    DG7File dg7 = (DG7File) LDSFileUtil.getLDSFile(PassportService.EF_DG7, dg7Stream);
                    List<DisplayedImageInfo> fingerInfos = dg7.getImages();
                    if (fingerInfos.isEmpty()) {
                        System.out.println("No fingerInfos found in passport");
                        return;
                    }
                    DisplayedImageInfo fingerInfo = fingerInfos.get(0);
                    // The DG7 image goes through the same helper as the face, so it is also
                    // decoded and rewritten as a JPEG.
                    saveFaceImage(fingerInfo.getImageLength(), fingerInfo.getImageInputStream(), "/home/user", "fingerImageInfo" + dg1.getMRZInfo().getPersonalNumber());

                    InputStream dg11Stream = ps.getInputStream(PassportService.EF_DG11);
                    DG11File dg11 = (DG11File) LDSFileUtil.getLDSFile(PassportService.EF_DG11, dg11Stream);

                    InputStream dg12Stream = ps.getInputStream(PassportService.EF_DG12);
                    DG12File dg12 = (DG12File) LDSFileUtil.getLDSFile(PassportService.EF_DG12, dg12Stream);

                    System.out.println("mrzInfo" + dg1.getMRZInfo().getGender());
                } else {
                    System.err.println("No terminal");
                }
                // Get the ATR (Answer To Reset)
                byte[] atr = card.getATR().getBytes();
                System.out.println("ATR: " + bytesToHex(atr));
                // Disconnect the card
                card.disconnect(false);
            } catch (Exception ex) {
                ex.printStackTrace();
                System.err.println("@@" + ex.getMessage());
            }
        } catch (CardException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads exactly imageLength bytes; readFully throws EOFException if the stream ends sooner.
     * The bytes are written to a fixed tmp.jp2 under destination, which every call overwrites,
     * then decoded and deleted. ImageIO.read returns null when no installed reader handles the
     * data, and ImageIO.write then throws IllegalArgumentException.
     */
    public static String saveFaceImage(int imageLength, InputStream imageinputStream, String destination, String fileName)
            throws IOException {
        // For example, destination "/home/user" with fileName "faceImageX" gives the output
        // "/home/user/faceImageX.jpg".
        String filePath = "%s/%s";
        DataInputStream dataInputStream = new DataInputStream(imageinputStream);
        byte[] buffer = new byte[imageLength];
        dataInputStream.readFully(buffer, 0, imageLength);
        FileOutputStream fileOut = new FileOutputStream(String.format(filePath, destination, "tmp.jp2"));
        fileOut.write(buffer);
        fileOut.flush();
        fileOut.close();
        dataInputStream.close();
        File tempFile = new File(String.format(filePath, destination, "tmp.jp2"));
        BufferedImage nImage = ImageIO.read(tempFile);
        if (tempFile.exists()) tempFile.delete();
        File output = new File(String.format(filePath, destination, fileName + ".jpg"));
        ImageIO.write(nImage, "jpg", output);
        return output.getAbsolutePath();
    }

    /**
     * Each byte becomes two uppercase hex digits and a space, with a trailing space at the end.
     * Formatter masks a negative byte to 8 bits, so {0x3B, (byte) 0x8F} gives "3B 8F ".
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString();
    }
}
