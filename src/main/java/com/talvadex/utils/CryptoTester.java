/*
 * Tries to reproduce a stored ciphertext by encrypting a DG1 dump with keys derived from a fixed
 * BACKey. It derives encryption and MAC keys from the key seed, pads the dump to 256 bytes, and
 * encrypts it with each key in triple-DES CBC and ECB. The first combination whose first 16 bytes
 * match the token's second part is printed and ends the run.
 */
package com.talvadex.utils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jmrtd.BACKey;

public class CryptoTester {
    public static void main(String[] args) throws Exception {
        String docNum = "114544411";
        String dob = "050211";
        String doe = "240511";
        BACKey bacKey = new BACKey(docNum, dob, doe);
        // Only the first 16 bytes of this seed are used, so a shorter seed makes get3DESKey throw.
        byte[] keySeed = bacKey.getKey();

        // Derive keys
        SecretKey kEnc = get3DESKey(keySeed, 1);
        SecretKey kMac = get3DESKey(keySeed, 2);

        // Read DG1 dump
        byte[] dg1Raw = Files.readAllBytes(Paths.get("dump/DG1.bin"));

        // Copy the dump into a zero-padded 256-byte block
        byte[] dg1Padded = new byte[256];
        // Longer dumps are cut at 256 bytes and shorter ones stay zero-filled. 256 is a multiple
        // of the 8-byte DES block, which NoPadding requires.
        System.arraycopy(dg1Raw, 0, dg1Padded, 0, Math.min(dg1Raw.length, 256));

        // Expected ciphertext is the second '|'-separated part of the stored token
        String origToken = new String(Files.readAllBytes(Paths.get("logs/original-working-token.txt"))).trim();
        // The token needs a '|' followed by at least 32 characters. Otherwise this line or the
        // print below throws and the run stops.
        String origPart2 = origToken.split("\\|")[1].toLowerCase();

        System.out.println("Trying combinations to match first 16 bytes: " + origPart2.substring(0, 32));

        SecretKey[] keys = {kEnc, kMac};
        String[] keyNames = {"K_enc", "K_mac"};
        String[] modes = {"DESede/CBC/NoPadding", "DESede/ECB/NoPadding"};

        for (int k = 0; k < keys.length; k++) {
            for (String mode : modes) {
                try {
                    Cipher cipher = Cipher.getInstance(mode);
                    if (mode.contains("CBC")) {
                        cipher.init(Cipher.ENCRYPT_MODE, keys[k], new IvParameterSpec(new byte[8]));
                    } else {
                        cipher.init(Cipher.ENCRYPT_MODE, keys[k]);
                    }
                    byte[] enc = cipher.doFinal(dg1Padded);
                    String hex = bytesToHex(enc).toLowerCase();
                    // 32 hex characters cover the first 16 bytes, which is two DES blocks.
                    // Exceptions from a key and mode pair are swallowed, and the next pair is
                    // tried.
                    if (hex.substring(0, 32).equals(origPart2.substring(0, 32))) {
                        System.out.println("MATCH FOUND! Key: " + keyNames[k] + ", Mode: " + mode);
                        System.out.println("Full hex: " + hex);
                        return;
                    }
                } catch (Exception e) {
                    // Ignore and continue
                }
            }
        }
        System.out.println("No match found.");
    }

    private static SecretKey get3DESKey(byte[] keySeed, int counter) throws Exception {
        byte[] src = new byte[20];
        System.arraycopy(keySeed, 0, src, 0, 16);
        // The input is seed bytes 0..15 followed by a 4-byte big-endian counter whose upper three
        // bytes stay zero. For counter 2 the tail is 00 00 00 02.
        src[19] = (byte) counter;
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(src);
        byte[] kBytes = new byte[16];
        System.arraycopy(hash, 0, kBytes, 0, 16);
        adjustParity(kBytes);

        // The result is two-key triple DES laid out as K1 K2 K1, where the last 8 bytes repeat the
        // first 8.
        byte[] key24 = new byte[24];
        System.arraycopy(kBytes, 0, key24, 0, 16);
        System.arraycopy(kBytes, 0, key24, 16, 8);
        return new SecretKeySpec(key24, "DESede");
    }

    /**
     * Sets bit 0 of each byte so that the byte has an odd number of 1 bits. For example, 0x06 has
     * two set bits among bits 1..7 and becomes 0x07, while 0x03 has one and becomes 0x02.
     */
    private static void adjustParity(byte[] key) {
        for (int i = 0; i < key.length; i++) {
            int b = key[i] & 0xff;
            int parity = 0;
            for (int j = 1; j < 8; j++) {
                if ((b & (1 << j)) != 0) {
                    parity++;
                }
            }
            if (parity % 2 == 0) {
                key[i] = (byte) (b | 0x01);
            } else {
                key[i] = (byte) (b & 0xfe);
            }
        }
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
