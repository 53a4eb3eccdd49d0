package com.talvadex.old;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import net.sf.scuba.smartcards.APDUEvent;
import net.sf.scuba.smartcards.APDUListener;
import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.TerminalCardService;

import org.jmrtd.BACKey;
import org.jmrtd.BACKeySpec;
import org.jmrtd.PassportService;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.MRZInfo;

/**
 * Reads the MRZ data of an e-passport through the first available smart card reader.
 */
public class TalvaDexReader {

    /**
     * Default maximum length for transceive data.
     */
    private static final int DEFAULT_MAX_TRANSCEIVE_LENGTH = 256;

    /**
     * Returns the lines of the pcsc_scan output that mention a reader.
     *
     * @return A list of PCSC terminals
     * @throws IOException If an I/O error occurs
     */
    public static List<String> getPcscTerminals() throws IOException {
        // Only standard output is read, and each line containing "Reader" is returned unchanged.
        // -c lists the readers and their cards once and exits, where plain pcsc_scan runs on.
        Process process = Runtime.getRuntime().exec(new String[] {"pcsc_scan", "-c"});
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            return reader.lines()
                    .filter(line -> line.contains("Reader"))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Reads passport data.
     *
     * @param passportNumber Passport number
     * @param dateOfBirth Date of birth (format: YYMMDD)
     * @param expiryDate  Date of expiry (format: YYMMDD)
     * @return JSON string containing passport data
     */
    public String readPassportData(String passportNumber, String dateOfBirth, String expiryDate) {
        PassportService ps = null;
        try {
            System.out.println("Checking for terminals...");
            // Points the JDK PC/SC provider at the system pcsclite library; it has to be set
            // before the first TerminalFactory call below.
            System.setProperty("sun.security.smartcardio.library", "/usr/lib/x86_64-linux-gnu/libpcsclite.so.1");

            System.out.println("\nAvailable TerminalFactory providers:");
            TerminalFactory factory = TerminalFactory.getDefault();
            List<CardTerminal> terminals = factory.terminals().list();

            // No readers is reported as an error JSON object instead of an exception.
            if (terminals.isEmpty()) {
                return "{\"error\":\"No smart card readers found\"}";
            }

            CardTerminal terminal = terminals.get(0);
            System.out.println("Waiting for a card for 10...");
            // waitForCardPresent returns after 10 s without throwing, so the presence check below
            // turns a timeout into an exception, which the catch then reports as error JSON.
            terminal.waitForCardPresent(10000L);
            if (!terminal.isCardPresent()) {
                throw new IllegalStateException("No card present");
            }
            Card card = terminal.connect("*");
            System.out.println("Connected to card: " + card);

            // All three values must match the chip's MRZ exactly, with dates as YYMMDD, or doBAC
            // fails.
            BACKeySpec bacKey = new BACKey(passportNumber, dateOfBirth, expiryDate);

            CardService cardService = CardService.getInstance(terminal);
            System.out.println("SCUBA class loaded: " + TerminalCardService.class.getName());
            cardService.addAPDUListener(new APDUListener() {
                @Override
                public void exchangedAPDU(APDUEvent event) {
                    System.out.println("APDU: " + event);
                }
            });
            ps = new PassportService(cardService,
                    DEFAULT_MAX_TRANSCEIVE_LENGTH, DEFAULT_MAX_TRANSCEIVE_LENGTH, false, false);
            // Order matters: open the service, select the passport applet, then run BAC, since
            // data groups are read only after BAC has succeeded.
            ps.open();
            ps.sendSelectApplet(true);
            ps.doBAC(bacKey);

            DG1File dg1 = new DG1File(ps.getInputStream(PassportService.EF_DG1));
            MRZInfo mrzInfo = dg1.getMRZInfo();

            ObjectMapper mapper = new ObjectMapper();
            Map<String, String> passportData = new HashMap<>();
            passportData.put("surname", mrzInfo.getPrimaryIdentifier());
            passportData.put("givenName", mrzInfo.getSecondaryIdentifier());
            passportData.put("passportNumber", mrzInfo.getDocumentNumber());
            passportData.put("nationality", mrzInfo.getNationality());
            passportData.put("dateOfBirth", mrzInfo.getDateOfBirth());
            passportData.put("gender", mrzInfo.getGender().name());
            passportData.put("expiryDate", mrzInfo.getDateOfExpiry());

            // The map is a HashMap, so key order in the JSON is not fixed.
            return mapper.writeValueAsString(passportData);
        } catch (Exception e) {
            // Every failure, including a wrong BAC key, is returned as an error JSON object rather
            // than thrown.
            e.printStackTrace();
            // Escape the message so the error stays valid JSON
            String message = String.valueOf(e.getMessage()).replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\n", "\\n").replace("\r", "\\r");
            // Produces {"error":"Type: message"}; a null message is written as "null" by
            // String.valueOf.
            return "{\"error\":\"" + e.getClass().getSimpleName() + ": " + message + "\"}";
        } finally {
            if (ps != null) ps.close();
        }
    }
}
