/*
 * Command-line tool that reads an identity document through the first PC/SC reader and prints what
 * it finds. It opens a jmrtd PassportService, selects the applet and performs BAC, which sets up
 * the secure messaging that later commands rely on. It then parses DG11 and DG12 with the
 * project's own file classes and reads a raw file with hand-built APDUs. Last, it passes the open
 * service to DataReader and prints the resulting PersonalDetails as JSON.
 */
package com.talvadex.utils;

import com.talvadex.model.PersonalDetails;
import com.talvadex.model.custom.DutieDG11File;
import com.talvadex.model.custom.DutieDG12File;
import com.talvadex.service.DataReader;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

import org.jmrtd.BACKey;
import org.jmrtd.PassportService;

public class CardExtractorCli {
    public static void main(String[] args) {
        // Default credentials for current card
        String docNo = "114544411";
        String dob = "050211";
        String doe = "240511";

        // Three or more arguments replace all three BAC values, in the order document number,
        // birth date, expiry, and any extra arguments are ignored. With fewer, the built-in values
        // stay.
        if (args.length >= 3) {
            docNo = args[0];
            dob = args[1];
            doe = args[2];
        }

        try {
            System.out.println("🔌 Connecting to card reader...");
            TerminalFactory factory = TerminalFactory.getDefault();
            List<CardTerminal> terminals = factory.terminals().list();
            if (terminals.isEmpty()) {
                System.err.println("❌ No readers found");
                return;
            }
            CardTerminal terminal = terminals.get(0);
            System.out.println("Using reader: " + terminal.getName());

            // Waits up to 5000 ms for a card, and on timeout returns before any service is opened.
            if (!terminal.waitForCardPresent(5000)) {
                System.err.println("❌ No card detected");
                return;
            }

            CardService cs = CardService.getInstance(terminal);
            cs.open();

            PassportService ps = new PassportService(cs, 256, 224, false, false);
            ps.open();
            System.out.println("🔐 Performing BAC (" + docNo + ", " + dob + ", " + doe + ")...");
            // The applet is selected before BAC. A wrong key makes doBAC throw, which skips every
            // read below and lands in the outer catch.
            ps.sendSelectApplet(false);
            ps.doBAC(new BACKey(docNo, dob, doe));
            System.out.println("✅ BAC successful!");

            // Read DG11
            try {
                InputStream in11 = ps.getInputStream(PassportService.EF_DG11);
                byte[] dg11Bytes = readBytes(in11);
                DutieDG11File dg11 = new DutieDG11File(new ByteArrayInputStream(dg11Bytes));

                System.out.println("--- DG11 Raw Details ---");
                System.out.println("Name of Holder: " + dg11.getNameOfHolder());
                System.out.println("Personal Number: " + dg11.getPersonalNumber());
                System.out.println("Permanent Address List: " + dg11.getPermanentAddress());
                System.out.println("Place of Birth List: " + dg11.getPlaceOfBirth());
            } catch (Exception e) {
                System.out.println("DG11 error: " + e.getMessage());
            }

            // Read DG12
            try {
                InputStream in12 = ps.getInputStream(PassportService.EF_DG12);
                byte[] dg12Bytes = readBytes(in12);
                DutieDG12File dg12 = new DutieDG12File(new ByteArrayInputStream(dg12Bytes));

                System.out.println("--- DG12 Raw Details ---");
                System.out.println("Issuing Authority (Address Tag 5F19): " + dg12.getIssuingAuthority());
                System.out.println("Date of Issue: " + dg12.getDateOfIssue());
            } catch (Exception e) {
                System.out.println("DG12 error: " + e.getMessage());
            }

            // Read Part 4 (Civil Status File)
            try {
                // Select File 0002
                CommandAPDU s1 = new CommandAPDU(0x00, 0xA4, 0x02, 0x0C,
                        new byte[]{0x00, 0x02}, 0);
                // These raw SELECTs bypass PassportService's file reading, so each command is
                // wrapped and each response unwrapped by hand. The null check sends them as plain
                // APDUs when no wrapper exists.
                if (ps.getWrapper() != null) s1 = ps.getWrapper().wrap(s1);
                ResponseAPDU r1 = ps.transmit(s1);
                if (ps.getWrapper() != null) r1 = ps.getWrapper().unwrap(r1);

                // Select EF 0001
                CommandAPDU s2 = new CommandAPDU(0x00, 0xA4, 0x02, 0x0C,
                        new byte[]{0x00, 0x01}, 0);
                if (ps.getWrapper() != null) s2 = ps.getWrapper().wrap(s2);
                ResponseAPDU r2 = ps.transmit(s2);
                if (ps.getWrapper() != null) r2 = ps.getWrapper().unwrap(r2);

                // Read Binary
                CommandAPDU readApdu = new CommandAPDU(0x00, 0xB0, 0x00, 0x00, 64);
                if (ps.getWrapper() != null) readApdu = ps.getWrapper().wrap(readApdu);
                ResponseAPDU readRsp = ps.transmit(readApdu);
                // A two-byte reply is a bare status word with no secure-messaging data to unwrap,
                // so it is kept as received. Longer replies are unwrapped before their data is
                // used.
                if (ps.getWrapper() != null && readRsp.getBytes().length > 2) readRsp = ps.getWrapper().unwrap(readRsp);

                System.out.println("--- Civil Status File (Part 4) ---");
                // Prints the status word in lowercase hex, e.g. 0x9000 for success or 0x6a82 when
                // the file is not found.
                System.out.println("SW: 0x" + Integer.toHexString(readRsp.getSW()));
                byte[] data = readRsp.getData();
                if (data != null) {
                    StringBuilder sb = new StringBuilder();
                    // Each byte becomes two uppercase hex digits and a space, so bytes 0x01 0xAB
                    // print as "01 AB ".
                    for (byte b : data) sb.append(String.format("%02X ", b));
                    System.out.println("HEX: " + sb.toString());
                }
            } catch (Exception e) {
                System.out.println("Civil status error: " + e.getMessage());
            }


            // Test DataReader.read
            System.out.println("\n--- Calling DataReader.read() ---");
            ObjectMapper mapper = new ObjectMapper();
            DataReader reader = new DataReader(mapper);
            // Unlike the three guarded reads above, a failure here is not caught locally and ends
            // in the outer stack trace.
            PersonalDetails details = reader.read(ps, "passport");
            System.out.println("\n=== EXTRACTED PERSONAL DETAILS (JSON) ===");
            System.out.println(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(details));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drains the stream in 1024-byte chunks until read returns -1. An empty stream yields an empty
     * array, and the stream is not closed.
     */
    private static byte[] readBytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
