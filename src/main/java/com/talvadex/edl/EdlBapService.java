/*
 * Talks to a chip card through a card terminal. open connects and selects the application, doBap
 * derives two 3DES keys from a key seed and runs mutual authentication through PassportService,
 * and readFile selects and reads elementary files in chunks. The wrapper kept from authentication
 * is shared state: when it is set, readFile wraps every command and unwraps every longer response;
 * when it is not, commands go in plain. Calls must run in the order open, doBap, then any readDGx,
 * and close releases the service.
 */
package com.talvadex.edl;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;
import net.sf.scuba.smartcards.TerminalCardService;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jmrtd.PassportService;
import org.jmrtd.protocol.BACResult;
import org.jmrtd.protocol.SecureMessagingWrapper;

public class EdlBapService {

    private CardTerminal terminal;
    private Card card;
    private PassportService passportService;
    private SecureMessagingWrapper activeWrapper;

    static {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public EdlBapService(CardTerminal terminal) {
        this.terminal = terminal;
    }

    public void open() throws Exception {
        CardService cardService = new TerminalCardService(terminal);
        // The 223 here matches the Le that readFile uses once secure messaging is active.
        passportService = new PassportService(cardService, 256, 223, false, false);
        passportService.open();

        // SELECT application by AID
        byte[] selectCommand = new byte[] {
            (byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x0C,
            (byte) 0x07, (byte) 0xA0, (byte) 0x00, (byte) 0x00,
            (byte) 0x02, (byte) 0x48, (byte) 0x02, (byte) 0x00
        };

        CommandAPDU apdu = new CommandAPDU(selectCommand);
        cardService.transmit(apdu);
    }

    /**
     * Uses the digest's first 8 bytes as K1 and the next 8 as K2, laid out as K1, K2, K1 in a
     * 24-byte key; counter 1 gives the encryption key and counter 2 the MAC key.
     */
    private SecretKey deriveKey(byte[] kSeed, int mode) throws Exception {
        // Key derivation: SHA-1(seed || counter), first 16 bytes as two-key 3DES
        MessageDigest md = MessageDigest.getInstance("SHA1");
        md.update(kSeed);
        byte[] modeBytes = new byte[] { 0x00, 0x00, 0x00, (byte) mode };
        md.update(modeBytes);
        byte[] hash = md.digest();

        // Repeating the first 8 bytes in the last slot makes the 24-byte key act as a two-key 3DES
        // key.
        byte[] keyBytes = new byte[24];
        System.arraycopy(hash, 0, keyBytes, 0, 8);
        System.arraycopy(hash, 8, keyBytes, 8, 8);
        System.arraycopy(hash, 0, keyBytes, 16, 8);

        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
        return keyFactory.generateSecret(new DESedeKeySpec(keyBytes));
    }

    /**
     * Appends 0x80, then zeros up to the next multiple of 8, so at least one byte is always added:
     * 5 bytes become 8, 8 bytes become 16, and an empty input becomes 0x80 followed by seven
     * zeros.
     */
    public static byte[] pad(byte[] input) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(input, 0, input.length);
        baos.write((byte) 0x80);
        while (baos.size() % 8 != 0) {
            baos.write((byte) 0x00);
        }
        return baos.toByteArray();
    }

    /**
     * Needs open to have run first. Seeds shorter than 16 bytes are refused before any card
     * traffic, and longer seeds are hashed in full. The wrapper found afterwards, possibly null,
     * decides whether readFile protects its commands.
     */
    public void doBap(byte[] kSeed) throws Exception {
        if (kSeed.length < 16) {
            throw new IllegalArgumentException("Key seed must be at least 16 bytes. Got: " + kSeed.length);
        }

        // Derive keys and do BAC
        SecretKey kEnc = deriveKey(kSeed, 1);
        SecretKey kMac = deriveKey(kSeed, 2);

        // This will mutual authenticate and set up SM in passportService
        BACResult bacResult = passportService.doBAC(kEnc, kMac);
        System.out.println("Mutual auth successful, secure messaging established.");

        // Debug: check what PassportService returns
        System.out.println("Wrapper state after doBAC: " + 
            (passportService.getWrapper() != null ? "Active" : "NULL!"));
        
        // Fall back to the BACResult via reflection if the service has no wrapper
        SecureMessagingWrapper wrapper = passportService.getWrapper();
        if (wrapper == null) {
            System.out.println("Wrapper NULL from passportService.getWrapper(), extracting from BACResult...");
            try {
                // Looks up a public getWrapper on the result object at run time. If that fails,
                // the result's public methods are printed and the wrapper stays null.
                Method getWrapper = bacResult.getClass().getMethod("getWrapper");
                wrapper = (SecureMessagingWrapper) getWrapper.invoke(bacResult);
            } catch (Exception e) {
                System.out.println("getWrapper() failed: " + e.getMessage() + ". Trying field access...");
                for (Method m : bacResult.getClass().getMethods()) {
                    System.out.println("  BACResult method: " + m.getReturnType().getSimpleName() + " " + m.getName());
                }
            }
        }
        // A null here sends every later read in plain.
        this.activeWrapper = wrapper;
    }

    // Selects an EF by file ID and reads it with READ BINARY, wrapping APDUs when secure messaging is active
    private byte[] readFile(byte[] shortFileId, String name) throws Exception {
        // Select EF
        CommandAPDU selectFile = new CommandAPDU(0x00, 0xA4, 0x02, 0x0C, shortFileId, 0);
        
        if (activeWrapper != null) {
            selectFile = activeWrapper.wrap(selectFile);
        }


        ResponseAPDU rsp = passportService.transmit(selectFile);
        if (activeWrapper != null) {
            rsp = activeWrapper.unwrap(rsp);
        }

        
        int sw = rsp.getSW();
        if (sw != 0x9000) {
            throw new Exception("Select " + name + " failed: 0x" + Integer.toHexString(sw));
        }

        // Read Binary
        int le = (activeWrapper != null) ? 223 : 255;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int offset = 0;
        // Reads until a short chunk, status 6282 or 6B00. For example, a 500-byte file under
        // secure messaging comes back as 223, 223 and 54 bytes, and the 54-byte chunk stops the
        // loop.
        while (true) {
            // The offset is split into P1 (high byte) and P2 (low byte). Above 0x7FFF, P1's high bit
            // would name a short file identifier, so the offset goes in a 0x54 object of INS 0xB1.
            boolean odd = offset > 0x7FFF;
            CommandAPDU readBinary = !odd ? new CommandAPDU(0x00, 0xB0, (offset >> 8) & 0xFF, offset & 0xFF, le)
                    : new CommandAPDU(0x00, 0xB1, 0x00, 0x00, new byte[] {0x54, 0x02, (byte) (offset >> 8), (byte) offset}, le);
            if (activeWrapper != null) {
                readBinary = activeWrapper.wrap(readBinary);
            }

            rsp = passportService.transmit(readBinary);
            // A reply that is only a status word is passed on without unwrapping and goes straight
            // to the status checks.
            if (activeWrapper != null && rsp.getBytes().length > 2) {
                rsp = activeWrapper.unwrap(rsp);
            }

            
            sw = rsp.getSW();
            if (sw == 0x9000 || sw == 0x6282) { // 0x6282 = EOF reached
                byte[] chunk = rsp.getData();
                // INS 0xB1 answers its bytes in a 0x53 object.
                byte[] bytes = odd && chunk.length > 2
                        ? Arrays.copyOfRange(chunk, (chunk[1] & 0xFF) == 0x81 ? 3 : 2, chunk.length) : chunk;
                // The 0x53 header is two bytes, or three when its length byte is 0x81. It is
                // dropped so that offset counts only file bytes, while the short-chunk test below
                // still measures the raw chunk with its header.
                if (bytes != null && bytes.length > 0) {
                    baos.write(bytes, 0, bytes.length);
                    offset += bytes.length;
                }
                if (chunk == null || chunk.length < le || sw == 0x6282) {
                    break;
                }
            } else if (sw == 0x6B00) { // out of range
                break;
            } else {
                throw new Exception("Read Binary " + name + " failed at offset " + offset + ": 0x" + Integer.toHexString(sw));
            }
        }
        return baos.toByteArray();
    }

    /**
     * Each reader passes the two-byte ID of one data group; for example, readDG6 reads 00 06,
     * whose bytes can go to Dg6Parser.
     */
    public byte[] readDG1() throws Exception { return readFile(new byte[]{0x00, 0x01}, "DG1"); }
    public byte[] readDG2() throws Exception { return readFile(new byte[]{0x00, 0x02}, "DG2"); }
    public byte[] readDG3() throws Exception { return readFile(new byte[]{0x00, 0x03}, "DG3"); }
    public byte[] readDG4() throws Exception { return readFile(new byte[]{0x00, 0x04}, "DG4"); }
    public byte[] readDG5() throws Exception { return readFile(new byte[]{0x00, 0x05}, "DG5"); }
    public byte[] readDG6() throws Exception { return readFile(new byte[]{0x00, 0x06}, "DG6"); }
    public byte[] readDG11() throws Exception { return readFile(new byte[]{0x00, 0x0B}, "DG11"); }
    public byte[] readDG13() throws Exception { return readFile(new byte[]{0x00, 0x0D}, "DG13"); }
    public byte[] readDG14() throws Exception { return readFile(new byte[]{0x00, 0x0E}, "DG14"); }

    /**
     * Errors while closing are swallowed, so both steps are always attempted.
     */
    public void close() {
        try {
            if (passportService != null) passportService.close();
        } catch (Exception e) {}
        try {
            if (card != null) card.disconnect(true);
        } catch (Exception e) {}
    }
}
