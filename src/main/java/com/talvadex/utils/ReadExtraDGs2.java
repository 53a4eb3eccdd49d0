/*
 * Runs the same connection, BAC and read loop over four data groups, printing each length. It also
 * writes each group's bytes to a raw_<name>.bin file in a fixed directory so the data can be
 * inspected. A failure in reading or writing one group is caught inside the loop, so the remaining
 * groups are still tried.
 */
package com.talvadex.utils;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import net.sf.scuba.smartcards.CardService;

import org.jmrtd.BACKey;
import org.jmrtd.PassportService;

public class ReadExtraDGs2 {
    public static void main(String[] args) throws Exception {
        System.out.println("Connecting...");
        TerminalFactory factory = TerminalFactory.getDefault();
        List<CardTerminal> terminals = factory.terminals().list();
        // Takes the first terminal listed; with none attached, get(0) throws and the program ends.
        CardTerminal terminal = terminals.get(0);
        terminal.waitForCardPresent(60000);
        
        CardService cardService = CardService.getInstance(terminal);
        PassportService passportService = new PassportService(cardService, 256, 224, true, false);
        passportService.open();
        passportService.sendSelectApplet(false);
        
        String documentNumber = "AB1234567";
        String dateOfBirth = "000101";
        String dateOfExpiry = "300101";

        BACKey bacKey = new BACKey(documentNumber, dateOfBirth, dateOfExpiry);
        // Every getInputStream call below goes over the secure messaging session that BAC sets up
        // here.
        passportService.doBAC(bacKey);
        System.out.println("BAC successful.");

        short[] dgs = {
            PassportService.EF_DG1, PassportService.EF_DG2, PassportService.EF_DG11, PassportService.EF_DG12
        };
        // Must stay index-aligned with dgs, because names[i] both labels the output and forms the
        // file name.
        String[] names = {"DG1", "DG2", "DG11", "DG12"};

        for (int i = 0; i < dgs.length; i++) {
            try {
                InputStream is = passportService.getInputStream(dgs[i]);
                byte[] data = new byte[32000]; // buffer
                int read;
                int len = 0;
                // The buffer doubles each time it fills, so a group of any size is read whole:
                // 70000 bytes grow the buffer from 32000 to 64000 to 128000, ending with len
                // 70000.
                while ((read = is.read(data, len, data.length - len)) != -1) {
                    len += read;
                    if (len == data.length) data = Arrays.copyOf(data, 2 * data.length); // full: grow
                }
                System.out.println(names[i] + " length: " + len);
                
                // Save to raw bytes to verify
                byte[] actualData = new byte[len];
                // Copies only the len bytes read, so the saved file carries no zero padding from
                // the buffer.
                System.arraycopy(data, 0, actualData, 0, len);
                // Files.write with no options creates or overwrites the file, so a new run
                // replaces the earlier dumps.
                Files.write(Paths.get("D:\\e-passport-reader\\java-backend\\raw_" + names[i] + ".bin"), actualData);
                System.out.println("Saved " + names[i]);
            } catch (Exception e) {
                System.out.println(names[i] + " not found or error");
            }
        }
        passportService.close();
    }
}
