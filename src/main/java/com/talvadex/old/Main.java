/*
 * Runs a passport read from the command line. With exactly three arguments it passes them to
 * TalvaDexReader as document number, birth date and expiry date and prints the returned JSON.
 * Otherwise it parses a fixed sample MRZ and reads with fixed BAC values instead.
 */
package com.talvadex.old;

import java.security.Security;
import java.util.Scanner;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jmrtd.BACKey;
import org.jmrtd.BACKeySpec;

public class Main {
    static {
        // Installs Bouncy Castle under the name "BC" only when no provider of that name is already
        // registered, so later lookups of "BC" find exactly one provider.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public static void main(String[] args) {
        if (args.length == 3) {
            TalvaDexReader reader = new TalvaDexReader();
            String result = reader.readPassportData(args[0], args[1], args[2]);
            System.out.println(result);
        } else {
            Scanner scanner = new Scanner(System.in);
            String mrzInfo = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\n" +
                    "L898902C<3UTO6908061F9406236ZE184226B<<<<<14";
            parseMRZ(mrzInfo);
            System.out.println("Enter passport details for BAC:");
            System.out.print("Passport Number:100000003 / 100000002");
            String passportNumber = "100000001";
            System.out.print("Date of Birth (YYMMDD): 900101");
            String dateOfBirth = "800202";
            System.out.print("Expiry Date (YYMMDD):300303 / 300404");
            String expiryDate = "300505";

            TalvaDexReader reader = new TalvaDexReader();
            String result = reader.readPassportData(passportNumber, dateOfBirth, expiryDate);
            System.out.println("Result: " + result);

            scanner.close();
        }
    }

    /**
     * Cuts the BAC inputs out of the second line using the ICAO TD3 layout: characters 0–8 are the
     * document number, 13–18 the birth date and 21–26 the expiry. This skips the check digits,
     * nationality and sex in between. With the sample line it yields "L898902C<", "690806" and
     * "940623". Input with fewer than two lines throws ArrayIndexOutOfBoundsException.
     */
    private static BACKeySpec parseMRZ(String mrzInfo) {
        String[] lines = mrzInfo.split("\n");
        String mrzLine2 = lines[1];

        String passportNumber = mrzLine2.substring(0, 9);
        String dob = mrzLine2.substring(13, 19);
        String expiry = mrzLine2.substring(21, 27);

        return new BACKey(passportNumber, dob, expiry);
    }
}
