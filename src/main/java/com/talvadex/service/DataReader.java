/*
 * Reads identity data from contactless cards and turns it into PersonalDetails objects, where each
 * field carries a value and an NFC or MANUAL source tag. detectDocumentType probes a terminal with
 * two fixed commands to tell a passport-style card from an EDL card. read takes an already opened
 * PassportService, parses DG1, DG11, DG12 and DG2 plus an optional DG7, and fills each sub-object
 * through the static read* helpers; the TLV parsers then add address and civil-status fields from
 * DzaCardExtractor output. readEdl instead opens its own EdlBapService, authenticates, and copies
 * fields out of the JSON produced by each data-group parser. The passport path formats dates with
 * formatIcaoDate, the EDL path with formatToYYMMDD and formatToYYYYMMDD.
 */
package com.talvadex.service;

import com.talvadex.edl.Dg11Parser;
import com.talvadex.edl.Dg1Parser;
import com.talvadex.edl.Dg2Parser;
import com.talvadex.edl.Dg3Parser;
import com.talvadex.edl.Dg4Parser;
import com.talvadex.edl.Dg5Parser;
import com.talvadex.edl.Dg6Parser;
import com.talvadex.edl.EdlBapService;
import com.talvadex.exception.DutieExection;
import com.talvadex.model.AdditionalDetails;
import com.talvadex.model.AdditionalDocumentDetails;
import com.talvadex.model.BasicDetails;
import com.talvadex.model.CategoryDto;
import com.talvadex.model.FieldValue;
import com.talvadex.model.Images;
import com.talvadex.model.PersonalDetails;
import com.talvadex.model.custom.DutieDG11File;
import com.talvadex.model.custom.DutieDG12File;
import com.talvadex.utils.DzaCardExtractor;
import com.talvadex.utils.InfoSource;
import com.talvadex.utils.ServiceUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import lombok.RequiredArgsConstructor;

import net.sf.scuba.smartcards.CardServiceException;

import org.jmrtd.PassportService;
import org.jmrtd.lds.DisplayedImageInfo;
import org.jmrtd.lds.LDSFileUtil;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG7File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service that keeps no field other than the injected ObjectMapper, so every call
 * builds its own PersonalDetails locally.
 */
@Service
@RequiredArgsConstructor
public class DataReader {
    /**
     * Supplied through the Lombok-generated constructor for final fields; readEdl uses it to turn
     * the JSON text returned by each data-group parser into a JsonNode tree.
     */
    private final ObjectMapper objectMapper;

/**
 * Connects to whatever card is on the terminal and sends two fixed commands in turn. It returns
 * "passport" if the first answers 0x9000, "edl" if only the second does, and "unknown" otherwise
 * or on any exception. The card is disconnected with reset on every path, so a caller must open a
 * new connection before reading data.
 */
public String detectDocumentType(CardTerminal terminal) {
    Card card = null;
    try {
        // The "*" protocol argument lets the terminal pick whichever protocol the card supports.
        card = terminal.connect("*");
        CardChannel channel = card.getBasicChannel();

        // Test Passport AID
        byte[] selectPassport = new byte[] {
            (byte)0x00, (byte)0xA4, (byte)0x04, (byte)0x0C,
            (byte)0x07, (byte)0xA0, (byte)0x00, (byte)0x00,
            (byte)0x02, (byte)0x47, (byte)0x10, (byte)0x01
        };

        CommandAPDU cmd1 = new CommandAPDU(selectPassport);
        ResponseAPDU resp = channel.transmit(cmd1);

        // Each command/response pair is logged as hex through DataConnection before its status
        // word is checked, so the exchange is recorded even when it does not match.
        DataConnection.logApduToFile(
            ">>> CMD:  " + DataConnection.toHex(cmd1.getBytes()) + "\n" +
            "<<< RESP: " + DataConnection.toHex(resp.getBytes())
        );

        // The passport check runs first, so a card that accepts both commands is reported as
        // "passport". getSW combines SW1 and SW2 into one int: 0x90 and 0x00 give 0x9000.
        if (resp.getSW() == 0x9000) {
            card.disconnect(true);
            return "passport";
        }

        // Test EDL AID
        byte[] selectEdl = new byte[] {
            (byte)0x00, (byte)0xA4, (byte)0x04, (byte)0x0C,
            (byte)0x07, (byte)0xA0, (byte)0x00, (byte)0x00,
            (byte)0x02, (byte)0x48, (byte)0x02, (byte)0x00
        };

        CommandAPDU cmd2 = new CommandAPDU(selectEdl);
        resp = channel.transmit(cmd2);

        DataConnection.logApduToFile(
            ">>> CMD:  " + DataConnection.toHex(cmd2.getBytes()) + "\n" +
            "<<< RESP: " + DataConnection.toHex(resp.getBytes())
        );

        if (resp.getSW() == 0x9000) {
            card.disconnect(true);
            return "edl";
        }

        // Neither command succeeded, so the card is released here and the fallthrough to "unknown"
        // leaves no open connection.
        card.disconnect(true);

    } catch (Exception e) {
        // Connect or transmit failures are printed and the disconnect is retried; a second failure
        // there is discarded, so the method still returns "unknown".
        e.printStackTrace();
        try {
            if (card != null) card.disconnect(true);
        } catch (Exception ignored) {
        }
    }

    return "unknown";
}


    /**
     * Turns an ISO 7816 status word into a readable message for the listed codes. Any other value
     * is shown in uppercase hex without padding, e.g. 0x6A80 gives "Smart Card Error: 0x6A80".
     */
    public String mapStatusWord(int sw) {
        switch (sw) {
            case 0x6982: return "Security status not satisfied (Access Denied)";
            case 0x6A82: return "File not found";
            case 0x6985: return "Conditions of use not satisfied (Card Locked or Wrong Sequence)";
            case 0x6300: return "Authentication failed (Invalid Key Seed/MRZ)";
            case 0x9000: return "Success";
            case 0x6D00: return "Instruction code not supported or invalid";
            case 0x6E00: return "Class not supported";
            case 0x6A86: return "Incorrect parameters P1-P2";
            default: return "Smart Card Error: 0x" + Integer.toHexString(sw).toUpperCase();
        }
    }

   /**
    * Copies DG1 MRZ fields into BasicDetails, tagging each as NFC. Fields the MRZ object does not
    * supply here (check digits, MRZ type, optional data two) are stored as empty strings;
    * DobCheckDigit is tagged NFC and the others MANUAL. Both dates pass through formatIcaoDate, so
    * a YYMMDD birth date comes out as DD/MM/YYYY.
    */
   private static void readBasicDetails(BasicDetails basicDetails, MRZInfo mrzInfo, String fullName) {
    basicDetails.setDocumentNumber(FieldValue.builder().source(InfoSource.NFC.toString()).value(mrzInfo.getDocumentNumber()).build());
    basicDetails.setGender(FieldValue.builder().source(InfoSource.NFC.toString()).value(mrzInfo.getGender().toString()).build());
 
    basicDetails.setDateOfBirth(FieldValue.builder().source(InfoSource.NFC.toString()).value(formatIcaoDate(mrzInfo.getDateOfBirth())).build());
    // Filler characters are dropped rather than turned into spaces, so a secondary identifier such
    // as JOHN<PAUL becomes JOHNPAUL; fullName below keeps the word gaps.
    basicDetails.setName(FieldValue.builder().source(InfoSource.NFC.toString()).value(mrzInfo.getSecondaryIdentifier().replace("<", "")).build());
    basicDetails.setDateOfExpiry(FieldValue.builder().source(InfoSource.NFC.toString()).value(formatIcaoDate(mrzInfo.getDateOfExpiry())).build());
    basicDetails.setDobCheckDigit(FieldValue.builder().source(InfoSource.NFC.toString()).value("").build());
    basicDetails.setDocumentClassCode(FieldValue.builder().source(InfoSource.NFC.toString()).value(mrzInfo.getDocumentCode()).build());
    basicDetails.setDocumentType(FieldValue.builder().source(InfoSource.NFC.toString()).value(String.valueOf(mrzInfo.getDocumentType())).build());
    // fullName comes from DG11's name of holder, with each '<' turned into a space: DOE<<JOHN
    // becomes "DOE  JOHN" with two spaces.
    basicDetails.setFullName(FieldValue.builder().source(InfoSource.NFC.toString()).value(fullName.replace("<", " ")).build());
    basicDetails.setIssuingState(FieldValue.builder().source(InfoSource.NFC.toString()).value(mrzInfo.getIssuingState()).build());
    basicDetails.setNationality(FieldValue.builder().source(InfoSource.NFC.toString()).value(mrzInfo.getNationality()).build());
    // Nationality and its code receive the same MRZ value, as do issuing state and its code.
    basicDetails.setNationalityCode(FieldValue.builder().source(InfoSource.NFC.toString()).value(mrzInfo.getNationality()).build());
    basicDetails.setIssuingStateCode(FieldValue.builder().source(InfoSource.NFC.toString()).value(mrzInfo.getIssuingState()).build());
    basicDetails.setFinalCheckDigit(FieldValue.builder().source(InfoSource.MANUAL.toString()).value("").build());
    basicDetails.setSurname(FieldValue.builder().source(InfoSource.NFC.toString()).value(mrzInfo.getPrimaryIdentifier()).build());
    basicDetails.setMRZType(FieldValue.builder().source(InfoSource.MANUAL.toString()).value("").build());
    // mrzString holds MRZInfo's own string form of the zone, not a value rebuilt from the fields
    // above.
    basicDetails.setMrzString(FieldValue.builder().source(InfoSource.NFC.toString()).value(mrzInfo.toString()).build());
    basicDetails.setOptionalDataTwo(FieldValue.builder().source(InfoSource.MANUAL.toString()).value("").build());
    basicDetails.setDoeCheckDigit(FieldValue.builder().source(InfoSource.MANUAL.toString()).value("").build());
    basicDetails.setSnCheckDigit(FieldValue.builder().source(InfoSource.MANUAL.toString()).value("").build());

}

  /**
   * Stores the already encoded face and signature images. Either argument is null when its data
   * group was absent or failed to encode in read, and the raw image and OCR path fields are set to
   * empty MANUAL values.
   */
  private static void readImages(Images images, String faceInfoBase64, String signatureInfoBase64) {
    images.setFaceImageBase64(FieldValue.builder().source(InfoSource.NFC.toString()).value(faceInfoBase64).build());
    images.setSignatureImageBase64(FieldValue.builder().source(InfoSource.NFC.toString()).value(signatureInfoBase64).build());
    images.setFaceImage(FieldValue.builder().source(InfoSource.MANUAL.toString()).value("").build());
    images.setSignatureImage(FieldValue.builder().source(InfoSource.MANUAL.toString()).value("").build());
    images.setOCRPhotoPath(FieldValue.builder().source(InfoSource.MANUAL.toString()).value("").build());

}

    /**
     * Fills issue date and issuing authority from the custom DG12 parser. The date goes through
     * formatIcaoDate, so an eight-digit YYYYMMDD value becomes DD/MM/YYYY and a null or empty
     * value becomes "N/A".
     */
    private static void readAdditionalDocumentDetails(AdditionalDocumentDetails additionalDocumentDetails, DutieDG12File dg12) {
    additionalDocumentDetails.setDateOfIssue(FieldValue.builder().source(InfoSource.NFC.toString()).value(formatIcaoDate(dg12.getDateOfIssue())).build());
    additionalDocumentDetails.setIssuingAuthority(FieldValue.builder().source(InfoSource.NFC.toString()).value(dg12.getIssuingAuthority()).build());
    
}

  /**
   * Builds AdditionalDetails from DG11. Name, full birth date and personal number are copied
   * directly and list fields are joined with ", ". Permanent-address entries are scanned for
   * blood-group and gender tokens instead of being stored as an address. Fields with no card value
   * get an empty MANUAL FieldValue rather than staying null.
   */
  private static void readAdditionnelDetails(AdditionalDetails additionalDetails, String fullName, DutieDG11File dg11,
            DutieDG12File dg12, PassportService ps) {
    
        additionalDetails.setNameOfHolder(FieldValue.builder().source(InfoSource.NFC.toString()).value(fullName).build());
 
        additionalDetails.setFullDateOfBirth(FieldValue.builder().source(InfoSource.NFC.toString()).value(formatIcaoDate(dg11.getFullDateOfBirth())).build());
        additionalDetails.setPersonalNumber(FieldValue.builder().source(InfoSource.NFC.toString()).value(dg11.getPersonalNumber()).build());
        
        // Place of birth is a list of parts, so [CITY, REGION] is stored as "CITY, REGION"; a null
        // or empty list gives an empty MANUAL value.
        if(dg11.getPlaceOfBirth() == null || dg11.getPlaceOfBirth().isEmpty()) {
            additionalDetails.setPlaceOfBirth(FieldValue.builder().source(InfoSource.MANUAL.toString()).value("").build());
        } else {
            additionalDetails.setPlaceOfBirth(FieldValue.builder().source(InfoSource.NFC.toString()).value(String.join(", ", dg11.getPlaceOfBirth())).build());
        }
        
        // Both address fields are set to empty MANUAL values, and the loop below never writes
        // them, so DG11 address entries only feed blood group and gender. In read,
        // parseAddressTlvBuffer can later set the separate Arabic address field.
        additionalDetails.setPermanentAddress(FieldValue.builder().source(InfoSource.MANUAL.toString()).value("").build());
        additionalDetails.setAddress(FieldValue.builder().source(InfoSource.MANUAL.toString()).value("").build());
        if(dg11.getPermanentAddress() != null && !dg11.getPermanentAddress().isEmpty()) {
            for (String part : dg11.getPermanentAddress()) {
                part = part.trim();

                // Each trimmed entry is compared exactly against the eight ABO/Rh groups. A later
                // match overwrites an earlier one, and bloodGroup stays unset when nothing
                // matches.
                if (part.equals("O+") || part.equals("O-")||part.equals("A+")||part.equals("A-")||
                            part.equals("B+")||part.equals("B-")||part.equals("AB+")||part.equals("AB-")) {
                    additionalDetails.setBloodGroup(FieldValue.builder().source(InfoSource.NFC.toString()).value(part).build());
                }
                else if (  part.equals("ذكر")|| part.equals("أنثى")
                        || part.equals("M")   || part.equals("F")) {
                        // Gender is accepted as either of the two Arabic words or as M/F, and the
                        // matched text is stored unchanged.
                        additionalDetails.setGenderArabic(FieldValue.builder().source(InfoSource.NFC.toString()).value(part).build());
                }
                else if (part.contains("<<")) {
                    // Entries that still hold '<<' separators are split, and each token is tested
                    // the same way: "A+<<M" sets blood group A+ and gender M. Tokens matching
                    // neither are discarded.
                    String[] tokens = part.split("<<");
                    for (String t : tokens) {
                        t = t.trim();

                        if (t.equals("O+") || t.equals("O-")||t.equals("A+")||t.equals("A-")||
                            t.equals("B+")||t.equals("B-")||t.equals("AB+")||t.equals("AB-")) {
                            additionalDetails.setBloodGroup(FieldValue.builder().source(InfoSource.NFC.toString()).value(t).build());
                        }
                        else if (  t.equals("ذكر")|| t.equals("أنثى")
                        || t.equals("M")   || t.equals("F")) {
                                additionalDetails.setGenderArabic(FieldValue.builder().source(InfoSource.NFC.toString()).value(t).build());
                        }
                 }
                }
            }}
        // Other names follow the place-of-birth rule: joined with ", " when present, otherwise an
        // empty MANUAL value.
        if(dg11.getOtherNames() == null || dg11.getOtherNames().isEmpty()) {
            additionalDetails.setOtherNames(FieldValue.builder().source(InfoSource.MANUAL.toString()).value("").build());
        } else {
            additionalDetails.setOtherNames(FieldValue.builder().source(InfoSource.NFC.toString()).value(String.join(", ", dg11.getOtherNames())).build());
        }
        // Telephone, email and father name have no DG11 source here, so they are always empty
        // MANUAL values.
        additionalDetails.setTelephoneNumber(FieldValue.builder().source(InfoSource.MANUAL.toString()).value("").build());
        additionalDetails.setEmail(FieldValue.builder().source(InfoSource.MANUAL.toString()).value("").build());
        additionalDetails.setFatherName(FieldValue.builder().source(InfoSource.MANUAL.toString()).value("").build());
    }

/**
 * Parse address TLV buffer (tag C4 - Arabic address)
 */
public static void parseAddressTlvBuffer(byte[] data, AdditionalDetails additionalDetails) {
    // Null or empty input leaves additionalDetails unchanged; any decoding error below is
    // swallowed in the same way.
    if (data == null || data.length == 0) return;
    
    try {
        // Tag C4 (196 decimal) = address
        int targetTag = 0xC4;
        int idx = -1;
        
        // Takes the first byte equal to 0xC4 in a plain byte scan instead of walking TLV entries
        // in order. The bound stops one short of the end, so a found tag always has a following
        // length byte.
        for (int i = 0; i < data.length - 1; i++) {
            if ((data[i] & 0xFF) == targetTag) {
                idx = i;
                break;
            }
        }
        
        if (idx == -1 || idx + 1 >= data.length) return;
        
        // Only a single-byte length is read, so values of 0 to 255 bytes are covered. For example,
        // C4 03 followed by three bytes copies exactly those three bytes.
        int len = data[idx + 1] & 0xFF;
        
        // A length running past the buffer end returns without setting anything, rather than
        // copying a truncated address.
        if (idx + 2 + len > data.length) return;
        
        byte[] addrBytes = new byte[len];
        System.arraycopy(data, idx + 2, addrBytes, 0, len);
        
        // ISO-8859-6 for Arabic
        String addressAr = new String(addrBytes, "ISO-8859-6").trim();
        // The result goes only into addressAr; address and permanentAddress are not touched.
        additionalDetails.setAddressAr(FieldValue.builder().source(InfoSource.NFC.toString()).value(addressAr).build());
        
    } catch (Exception e) {
        // Ignore
    }
}

/**
 * Parse civil status TLV buffer (tags 81, 82, 83)
 */
public static void parseCivilStatusTlvBuffer(byte[] data, AdditionalDetails additionalDetails) {
    // Walks the buffer as a sequence of entries, each a one-byte tag, a one-byte length and the
    // value. Tags 0x81, 0x82 and 0x83 are stored, and any other tag's value is skipped by its
    // length.
    if (data == null || data.length == 0) return;
    
    int i = 0;
    
    // The bound keeps room for a tag and a length byte at the start of each entry; a lone trailing
    // byte is ignored.
    while (i < data.length - 1) {
        int tag = data[i++] & 0xFF;
        
        // 0x00 and 0xFF are treated as one-byte padding: only the tag byte is consumed and no
        // length is read. For example, 81 02 'X' 'Y' 00 83 01 'Z' sets the French status to "XY",
        // skips the 00, then sets the commune to "Z".
        if (tag == 0x00 || tag == 0xFF) continue;
        
        int len = data[i++] & 0xFF;
        
        // A length running past the end stops the walk, but entries already stored stay set.
        if (i + len > data.length) break;
        
        byte[] val = new byte[len];
        System.arraycopy(data, i, val, 0, len);
        // The index moves past the value before decoding, so a decoding failure still continues
        // with the next entry. A repeated tag overwrites the earlier value.
        i += len;
        
        try {
            if (tag == 0x81) {
                // Status Family (French/ISO-8859-1)
                String statusFr = new String(val, "ISO-8859-1").trim();
                additionalDetails.setCivilStatusFr(FieldValue.builder().source(InfoSource.NFC.toString()).value(statusFr).build());
                
            } else if (tag == 0x82) {
                // Status Family (Arabic/ISO-8859-6)
                String statusAr = new String(val, "ISO-8859-6").trim();
                additionalDetails.setCivilStatusAr(FieldValue.builder().source(InfoSource.NFC.toString()).value(statusAr).build());
                
            } else if (tag == 0x83) {
                // Issuing Commune (French/ISO-8859-1)
                String commune = new String(val, "ISO-8859-1").trim();
                additionalDetails.setCommuneCode(FieldValue.builder().source(InfoSource.NFC.toString()).value(commune).build());
            }
        } catch (Exception e) {
            // Continue
        }
    }
}
    /**
     * Reads a passport-style document through an already opened PassportService and returns a
     * populated PersonalDetails. DG1, DG11, DG12 and DG2 are required: an IOException or
     * CardServiceException on any of them is rethrown as DutieExection, and other runtime
     * exceptions are not caught here. DG7, the image encodings and the address and civil-status
     * extras only print their errors.
     */
    public PersonalDetails read(PassportService ps,String type) throws DutieExection{
        DG1File dg1 = null;
        try {// Lire direct
            // The whole of EF_DG1 is copied into memory in 1 KB chunks, so LDSFileUtil parses a
            // complete byte array rather than the card stream.
            InputStream dg1InStream = ps.getInputStream(PassportService.EF_DG1);
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int nRead;
            while ((nRead = dg1InStream.read(buf, 0, buf.length)) != -1) {
                bOut.write(buf, 0, nRead);
            }
            byte[] dg1Bytes = bOut.toByteArray();
            // The cast relies on LDSFileUtil returning a DG1File for the EF_DG1 identifier.
            dg1 = (DG1File) LDSFileUtil.getLDSFile(PassportService.EF_DG1, new ByteArrayInputStream(dg1Bytes));


            ByteArrayOutputStream bOutDg11 = new ByteArrayOutputStream();
            InputStream dg11InStream = ps.getInputStream(PassportService.EF_DG11);
            byte[] bufDg11 = new byte[1024];
            int nReadDg11;
            while ((nReadDg11 = dg11InStream.read(bufDg11, 0, bufDg11.length)) != -1) {
                bOutDg11.write(bufDg11, 0, nReadDg11);
            }
            byte[] dg11Bytes = bOutDg11.toByteArray();
            // DG11 goes through the custom DutieDG11File class, and its raw bytes are kept because
            // DzaCardExtractor needs them near the end of this method.
            DutieDG11File dg11 = new DutieDG11File(new ByteArrayInputStream(dg11Bytes));


            ByteArrayOutputStream bOutDg12 = new ByteArrayOutputStream();
            InputStream dg12InStream = ps.getInputStream(PassportService.EF_DG12);
            byte[] bufDg12 = new byte[1024];
            int nReadDg12;
            while ((nReadDg12 = dg12InStream.read(bufDg12, 0, bufDg12.length)) != -1) {
                bOutDg12.write(bufDg12, 0, nReadDg12);
            }
            byte[] dg12Bytes = bOutDg12.toByteArray();
            // DG12 is buffered and parsed the same way; a failure here aborts the whole read,
            // unlike DG7 below.
            DutieDG12File dg12 = new DutieDG12File(new ByteArrayInputStream(dg12Bytes));



            // DG2 is parsed straight from the card stream without buffering and supplies the face
            // image.
            DG2File dg2 = (DG2File) LDSFileUtil.getLDSFile(PassportService.EF_DG2, ps.getInputStream(PassportService.EF_DG2));
            DG7File dg7 = null;
            // DG7 has its own try block, so a missing or unreadable signature group only prints a
            // stack trace and leaves dg7 null.
            try {
                ByteArrayOutputStream bOutDg7 = new ByteArrayOutputStream();
                InputStream dg7InStream = ps.getInputStream(PassportService.EF_DG7);
                byte[] bufDg7 = new byte[1024];
                int nReadDg7;
                while ((nReadDg7 = dg7InStream.read(bufDg7, 0, bufDg7.length)) != -1) {
                    bOutDg7.write(bufDg7, 0, nReadDg7);
                }
                byte[] dg7Bytes = bOutDg7.toByteArray();

                dg7 = (DG7File) LDSFileUtil.getLDSFile(PassportService.EF_DG7, new ByteArrayInputStream(dg7Bytes));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Takes the first face image across all face infos in DG2 order, or null when there is
            // none. An encoding failure also leaves faceInfoBase64 null, and readImages stores it
            // as is.
            FaceImageInfo faceInfo = dg2.getFaceInfos().stream()
                    .flatMap(fi -> fi.getFaceImageInfos().stream())
                    .findFirst()
                    .orElse(null);
            String faceInfoBase64 = null;
            if (faceInfo != null) {
                try {
                    faceInfoBase64 = ServiceUtils.encodeFaceImageToBase64(faceInfo.getImageInputStream());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                readStreamToHex(ps, PassportService.EF_DG3);
            } catch (Exception e) {}

            // The signature is the first displayed image in DG7, and this step is skipped when DG7
            // could not be read.
            DisplayedImageInfo signatureInfo = dg7 != null ? dg7.getImages().stream().findFirst().orElse(null) : null;
            String signatureInfoBase64 = null;
            if (signatureInfo != null) {
                try {
                    InputStream is = signatureInfo.getImageInputStream();
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] data = new byte[1024];
                    int nReadSig;
                    while ((nReadSig = is.read(data, 0, data.length)) != -1) {
                        buffer.write(data, 0, nReadSig);
                    }
                    byte[] sigBytes = buffer.toByteArray();

                    // ENCODAGE BASE64
                    signatureInfoBase64 = Base64.getEncoder().encodeToString(sigBytes);
                    // The copy on disk is readable and writable by the service's own user alone.
                    Path signatureFile = Paths.get("signature_test.jp2");
                    // The Base64 string is assigned before any file work, so a failure on
                    // signature_test.jp2 in the working directory still keeps the signature in the
                    // result. deleteIfExists comes first because createFile fails when the file
                    // exists. On a file system without POSIX attributes, createFile throws and
                    // only the disk copy is lost.
                    Files.deleteIfExists(signatureFile);
                    Files.write(Files.createFile(signatureFile,
                            PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))), sigBytes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The MRZ drives the basic details, while fullName for both basic and additional
            // details comes from DG11, not DG1.
            MRZInfo mrzInfo = dg1.getMRZInfo();
            PersonalDetails personalDetails = new PersonalDetails();
            AdditionalDetails additionalDetails = new AdditionalDetails();
            AdditionalDocumentDetails additionalDocumentDetails = new AdditionalDocumentDetails();
            Images images = new Images();
            BasicDetails basicDetails = new BasicDetails();
            String fullName =dg11.getNameOfHolder();
            // Each helper fills one sub-object, which is attached immediately. additionalDetails
            // must exist before the extractor block below, because the TLV parsers add fields to
            // that same instance.
            readAdditionnelDetails(additionalDetails, fullName, dg11, dg12, ps);
            personalDetails.setAdditionalDetails(additionalDetails);
            readAdditionalDocumentDetails(additionalDocumentDetails, dg12);
            personalDetails.setAdditionalDocumentDetails(additionalDocumentDetails);
            readImages(images, faceInfoBase64,signatureInfoBase64);
            personalDetails.setImages(images);
            readBasicDetails(basicDetails, mrzInfo, fullName);
            personalDetails.setBasicDetails(basicDetails);
            
            // Address and civil-status data come from DzaCardExtractor, using the raw DG11 bytes,
            // the open service and the MRZ. A null result skips its parser, and any exception here
            // is printed without failing the read.
            try {
                // Extract address file
                byte[] addressData = DzaCardExtractor.extractAddressFile(dg11Bytes, ps, mrzInfo);
                if (addressData != null) {
                    parseAddressTlvBuffer(addressData, additionalDetails);
                }
                
                // Extract civil status file
                byte[] civilData = DzaCardExtractor.extractCivilStatusFile(dg11Bytes, ps, mrzInfo);
                if (civilData != null) {
                    parseCivilStatusTlvBuffer(civilData, additionalDetails);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return personalDetails;
        } catch (IOException e) {
            e.printStackTrace();
            // The code string names which kind of failure occurred, and the exception message is
            // passed through unchanged.
            throw new DutieExection("IOEXCEPTION", e.getMessage());
        } catch (CardServiceException e) {
            e.printStackTrace();
            throw new DutieExection("CardServiceException", e.getMessage());
        }
    }

    /**
     * Reads an EDL card over its own EdlBapService session. It derives a BAP key seed from the
     * document number and dates, authenticates, then reads DG1 as the one required group; DG11,
     * DG2, DG3, DG6, DG4 and DG5 are optional, and their failures are skipped. Dates are expected
     * as six-character YYMMDD strings. Any exception during open, BAP or DG1 becomes DutieExection
     * "edl_read_failed", and the session is closed in every case.
     */
    public PersonalDetails readEdl(CardTerminal terminal, String documentNumber, String dateOfBirth, String dateOfExpiry) throws DutieExection{
        EdlBapService edlService = new EdlBapService(terminal);
        try {
            edlService.open();
            // 1. BAP - Compute Key Seed from MRZ data
            // Fixed-length padded MRZ info: DocNum(9) + Chk(1) + DOB(6) + Chk(1) + DOE(6) + Chk(1)
            String paddedDoc = padRight(documentNumber, 9, '<');
            // Builds the key string from the document number, birth date and expiry date, each
            // followed by its check digit. For example, document AB123 becomes AB123<<<< plus its
            // check digit. Dates are used as passed, so they must already be six characters for
            // the 24-character layout to hold.
            String mrzInfo = paddedDoc + calcCheckDigit(paddedDoc) +
                             dateOfBirth + calcCheckDigit(dateOfBirth) +
                             dateOfExpiry + calcCheckDigit(dateOfExpiry);
            
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] hash = sha1.digest(mrzInfo.getBytes(StandardCharsets.UTF_8));
            // The key seed is the first 16 of the 20 SHA-1 bytes; the MRZ characters are ASCII, so
            // UTF-8 encodes them one byte each.
            byte[] keySeed = Arrays.copyOf(hash, 16);
            
            // doBap must succeed before any readDG call. If it throws, nothing has been read and
            // the outer catch reports edl_read_failed.
            edlService.doBap(keySeed);

            PersonalDetails personalDetails = new PersonalDetails();
            BasicDetails basicDetails = new BasicDetails();
            Images images = new Images();
            AdditionalDetails additionalDetails = new AdditionalDetails();
            AdditionalDocumentDetails additionalDocumentDetails = new AdditionalDocumentDetails();

            // 2. Fetch and parse DG1
            byte[] dg1Bytes = edlService.readDG1();
            // Each group is turned into JSON text by its parser and then into a tree.
            // path(...).asText("") gives an empty string for a missing field instead of throwing.
            JsonNode dg1Node = objectMapper.readTree(Dg1Parser.toJson(dg1Bytes));
            
            basicDetails.setName(FieldValue.builder().source(InfoSource.NFC.toString()).value(dg1Node.path("givenNames").asText("")).build());
            basicDetails.setSurname(FieldValue.builder().source(InfoSource.NFC.toString()).value(dg1Node.path("familyName").asText("")).build());
            // Full name is given names, a space, then family name, so a missing part leaves a
            // leading or trailing space.
            basicDetails.setFullName(FieldValue.builder().source(InfoSource.NFC.toString()).value(dg1Node.path("givenNames").asText("") + " " + dg1Node.path("familyName").asText("")).build());
            // Basic details keep dates as YYMMDD, while the additional and document details below
            // keep eight digits. A YYYY-MM-DD value loses its separators here and also its
            // century.
            basicDetails.setDateOfBirth(FieldValue.builder().source(InfoSource.NFC.toString()).value(formatToYYMMDD(dg1Node.path("dateOfBirth").asText(""))).build());
            basicDetails.setDateOfExpiry(FieldValue.builder().source(InfoSource.NFC.toString()).value(formatToYYMMDD(dg1Node.path("dateOfExpiry").asText(""))).build());
            basicDetails.setDocumentNumber(FieldValue.builder().source(InfoSource.NFC.toString()).value(dg1Node.path("licenseNumber").asText("")).build());
            // Issuing authority is set here and again below from the same DG1 field, so DG3 can
            // only replace it when DG1 gave an empty string.
            additionalDocumentDetails.setIssuingAuthority(FieldValue.builder().source(InfoSource.NFC.toString()).value(dg1Node.path("issuingAuthority").asText("")).build());
            JsonNode categoriesNode = dg1Node.path("categories");
            // Categories are set only when DG1 provides an array; otherwise setCategories is not
            // called. Each category's dates are shortened to YYMMDD.
            if (categoriesNode.isArray()) {
                List<CategoryDto> categories = new ArrayList<>();
                for (JsonNode catNode : categoriesNode) {
                    categories.add(CategoryDto.builder()
                            .code(catNode.path("code").asText(""))
                            .validFrom(formatToYYMMDD(catNode.path("validFrom").asText("")))
                            .validTo(formatToYYMMDD(catNode.path("validTo").asText("")))
                            .restrictions(catNode.path("restrictions").asText(""))
                            .build());
                }
                personalDetails.setCategories(categories);
            }
            basicDetails.setIssuingState(FieldValue.builder().source(InfoSource.NFC.toString()).value(dg1Node.path("country").asText("")).build());
            basicDetails.setNationality(FieldValue.builder().source(InfoSource.NFC.toString()).value(dg1Node.path("country").asText("")).build());
            // The document type is a fixed "3" for every EDL, not a value read from the card.
            basicDetails.setDocumentType(FieldValue.builder().source(InfoSource.NFC.toString()).value("3").build());
            additionalDetails.setFullDateOfBirth(FieldValue.builder().source(InfoSource.NFC.toString()).value(formatToYYYYMMDD(dg1Node.path("dateOfBirth").asText(""))).build());
            
            additionalDocumentDetails.setDateOfIssue(FieldValue.builder().source(InfoSource.NFC.toString()).value(formatToYYYYMMDD(dg1Node.path("dateOfIssue").asText(""))).build());
            additionalDocumentDetails.setIssuingAuthority(FieldValue.builder().source(InfoSource.NFC.toString()).value(dg1Node.path("issuingAuthority").asText("")).build());

            // 3. Optional: Read DG11 if authorized
            try {
                // Later groups can override DG11: DG2 may replace place of birth and DG3 may
                // replace personal number. The same permanent-address text fills both address
                // fields.
                byte[] dg11Bytes = edlService.readDG11();
                JsonNode dg11Node = objectMapper.readTree(Dg11Parser.toJson(dg11Bytes));
                additionalDetails.setPersonalNumber(FieldValue.builder().source(InfoSource.NFC.toString()).value(dg11Node.path("nationalIdNumber").asText("")).build());
                additionalDetails.setPlaceOfBirth(FieldValue.builder().source(InfoSource.NFC.toString()).value(dg11Node.path("placeOfBirth").asText("")).build());
                String permAddr = dg11Node.path("permanentAddress").asText("");
                additionalDetails.setPermanentAddress(FieldValue.builder().source(InfoSource.NFC.toString()).value(permAddr).build());
                additionalDetails.setAddress(FieldValue.builder().source(InfoSource.NFC.toString()).value(permAddr).build());
            } catch (Exception e) {
                // DG11 not present or not authorized at this access level
            }

            // 4. Optional: Read DG2
            try {
                // Gender and place of birth from DG2 are applied only when non-empty, so an empty
                // DG2 field never erases a DG11 value.
                byte[] dg2Bytes = edlService.readDG2();
                JsonNode dg2Node = objectMapper.readTree(Dg2Parser.toJson(dg2Bytes));
                String gender = dg2Node.path("gender").asText("");
                if (!gender.isEmpty()) {
                    basicDetails.setGender(FieldValue.builder().source(InfoSource.NFC.toString()).value(gender).build());
                }
                String pob = dg2Node.path("placeOfBirth").asText("");
                if (!pob.isEmpty()) {
                    additionalDetails.setPlaceOfBirth(FieldValue.builder().source(InfoSource.NFC.toString()).value(pob).build());
                }
            } catch (Exception e) {
                // DG2 not authorized
            }

            // 5. Optional: Read DG3 for DMV Admin Data
            try {
                byte[] dg3Bytes = edlService.readDG3();
                JsonNode dg3Node = objectMapper.readTree(Dg3Parser.toJson(dg3Bytes));
                
                // Append DMV info if available
                if (additionalDocumentDetails.getIssuingAuthority() == null || (additionalDocumentDetails.getIssuingAuthority().getValue().isEmpty())) {

                    // An empty DG1 issuing authority is the only case where DG3's issuer number is
                    // used.
                    additionalDocumentDetails.setIssuingAuthority(FieldValue.builder().source(InfoSource.NFC.toString()).value(dg3Node.path("isoIssuerIdNumber").asText("")).build());
                }
                // has() checks presence, not content, so an adminNumber that is present but empty
                // still overwrites the DG11 personal number.
                if (dg3Node.has("adminNumber")) {
                    additionalDetails.setPersonalNumber(FieldValue.builder().source(InfoSource.NFC.toString()).value(dg3Node.path("adminNumber").asText("")).build());
                }
            } catch (Exception e) {
                // DG3 not present
            }

            // 6. Optional: Read DG6 (Portrait)
            try {
                // DG6 is read before DG4, so its portrait takes priority; only the first face's
                // imageBase64 is used.
                byte[] dg6Bytes = edlService.readDG6();
                JsonNode dg6Node = objectMapper.readTree(Dg6Parser.toJson(dg6Bytes));
                String faceBase64 = dg6Node.path("faces").path(0).path("imageBase64").asText("");
                if (!faceBase64.isEmpty()) {
                    images.setFaceImageBase64(FieldValue.builder().source(InfoSource.NFC.toString()).value(faceBase64).build());
                }
            } catch (Exception e) {
            }
            
            // 7. Optional: Read DG4 (ISO Portrait - Fallback)
            try {
                byte[] dg4Bytes = edlService.readDG4();
                JsonNode dg4Node = objectMapper.readTree(Dg4Parser.toJson(dg4Bytes));
                JsonNode portraits = dg4Node.path("portraits");
                if (portraits.isArray() && portraits.size() > 0) {
                    // DG4 fills the face image only when DG6 left it unset or empty; the null
                    // check runs first, so getValue is never called on an unset field.
                    if (images.getFaceImageBase64() == null || images.getFaceImageBase64().getValue().isEmpty()) {
                        String b64 = portraits.get(0).path("imageBase64").asText("");
                        images.setFaceImageBase64(FieldValue.builder().source(InfoSource.NFC.toString()).value(b64).build());
                    }
                }
            } catch (Exception e) {
                // DG4 not present
            }

            // 8. Optional: Read DG5 (Signature)
            try {
                // The signature comes from DG5 alone; without DG5, the Images object has no
                // signature field set.
                byte[] dg5Bytes = edlService.readDG5();
                JsonNode dg5Node = objectMapper.readTree(Dg5Parser.toJson(dg5Bytes));
                String sigBase64 = dg5Node.path("imageBase64").asText("");
                if (!sigBase64.isEmpty()) {
                    images.setSignatureImageBase64(FieldValue.builder().source(InfoSource.NFC.toString()).value(sigBase64).build());
                }
            } catch (Exception e) {
            }

            // Sub-objects are attached only after all reads, so a DG1 failure returns no partial
            // result.
            personalDetails.setBasicDetails(basicDetails);
            personalDetails.setAdditionalDetails(additionalDetails);
            personalDetails.setAdditionalDocumentDetails(additionalDocumentDetails);
            personalDetails.setImages(images);

            return personalDetails;
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions from opening, hashing, BAP or DG1 parsing end here; the optional groups
            // catch their own.
            throw new DutieExection("edl_read_failed", e.getMessage());
        } finally {
            // Closing in finally releases the session even when open, BAP or DG1 failed.
            edlService.close();
        }
    }
    /**
     * Normalises MRZ-style dates to DD/MM/YYYY and shows masked digits as X. Null or empty input
     * gives "N/A", and unrecognised shapes are returned with each '<' replaced by X.
     */
    private static String formatIcaoDate(String rawDate) {
    if (rawDate == null || rawDate.isEmpty()) return "N/A";
    
    String dateValue = rawDate.trim();
    
    // 1. Format ICAO avec chevrons (Ex: 80<<<<, ou 21<<10)
    if (dateValue.contains("<") && dateValue.length() == 6) {
       
        // In a masked six-character value, day and month keep their digits and each '<' becomes X,
        // so 80<<<< gives day XX and month XX.
        String yearPart=dateValue.substring(0, 2);
        String monthPart=dateValue.substring(2, 4);
        String dayPart=dateValue.substring(4,6);
        String dd = dayPart.replace("<", "X");
        String mm = monthPart.replace("<", "X");
        String yy = "XX";
       try {
            int yInt = Integer.parseInt(yearPart);
            // The pivot is the current two-digit year plus 5: a year above it gets 19 and any
            // other gets 20. A year containing '<' makes parseInt fail, and the year stays XX.
            int currentYY = Calendar.getInstance().get(Calendar.YEAR) % 100;
            // Gérer le pivot pour les dates masquées
            yy = (yInt > currentYY + 5) ? "19" + yearPart : "20" + yearPart;
        } catch (Exception e) { yy = "XX"; }
        return dd + "/" + mm + "/" + yy;
    }

    // 2. Format YYMMDD (6 chiffres sans chevrons)
    if (dateValue.length() == 6) {
        try {
            // Unmasked YYMMDD uses a wider pivot of the current year plus 10, then reorders the
            // parts. If the current two-digit year were 25, the cut-off would be 35: 800115
            // becomes 15/01/1980 and 300115 becomes 15/01/2030.
            int yInt = Integer.parseInt(dateValue.substring(0, 2));
            int currentYY = Calendar.getInstance().get(Calendar.YEAR) % 100;
            String yy = (yInt > currentYY + 10) ? "19" + dateValue.substring(0, 2) : "20" + dateValue.substring(0, 2);
            return dateValue.substring(4, 6) + "/" + dateValue.substring(2, 4) + "/" + yy;
        } catch (Exception e) {
            // A non-numeric year falls back to returning the raw value with '<' shown as X.
            return dateValue.replace("<", "X");
        }
    }

    
    // Eight characters are treated as YYYYMMDD and reordered without validation.
    if (dateValue.length() == 8) {
        return dateValue.substring(6, 8) + "/" + dateValue.substring(4, 6) + "/" + dateValue.substring(0, 4);
    }

    // Any other length is returned trimmed, with '<' shown as X.
    return dateValue.replace("<", "X");
}
        /**
         * Right-pads with the given character or truncates to exactly the given length. Null is
         * treated as empty, so null with length 9 and '<' gives nine '<'.
         */
        private String padRight(String s, int length, char pad) {
        if (s == null) s = "";
        if (s.length() >= length) return s.substring(0, length);
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < length) {
            sb.append(pad);
        }
        return sb.toString();
    }

    /**
     * Removes only '-' and '/', so a YYYY-MM-DD value becomes eight digits; null gives an empty
     * string.
     */
    private String formatToYYYYMMDD(String isoDate) {
        if (isoDate == null) return "";
        return isoDate.replace("-", "").replace("/", "");
    }

    /**
     * Shortens an eight-digit cleaned date to YYMMDD by dropping the century. Any other length
     * returns the original input with its separators kept, and an empty string stays empty.
     */
    private String formatToYYMMDD(String isoDate) {
        if (isoDate == null) return "";
        String clean = isoDate.replace("-", "").replace("/", "");
        if (clean.length() == 8) return clean.substring(2);
        return isoDate;
    }

    /**
     * MRZ check digit: each character value times the repeating weights 7, 3, 1, summed modulo 10.
     * Digits count as their value, A–Z as 10–35, and '<' or any other character as 0, so "123"
     * gives 1*7+2*3+3*1 = 16 and the result is "6".
     */
    private String calcCheckDigit(String value) {
        int[] weights = {7, 3, 1};
        int sum = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            int val = 0;
            if (c >= '0' && c <= '9') {
                val = c - '0';
            } else if (c >= 'A' && c <= 'Z') {
                val = c - 'A' + 10;
            }
            sum += val * weights[i % 3];
        }
        return String.valueOf(sum % 10);
    }
    /**
     * Writes two lowercase hex digits per byte. %02x on a Byte prints a negative value as its
     * unsigned byte, so -1 becomes ff; null gives an empty string.
     */
    private String toHex(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Reads a whole elementary file into memory and returns it as hex. Any failure, including a
     * missing file, gives an empty string instead of an exception.
     */
    private String readStreamToHex(PassportService ps, short fid) {
        try {
            InputStream in = ps.getInputStream(fid);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int length;
            while ((length = in.read(buf)) != -1) out.write(buf, 0, length);
            return toHex(out.toByteArray());
        } catch (Exception e) { return ""; }
    }
}
