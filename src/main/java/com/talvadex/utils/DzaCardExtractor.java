package com.talvadex.utils;

import java.io.ByteArrayOutputStream;

import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

import org.jmrtd.PassportService;
import org.jmrtd.lds.icao.MRZInfo;

/**
 * Reads the extra files of an Algerian card (MRZ issuing state DZA) from DF 0002 over the BAC
 * secure channel: EF 0001 holds the civil status (tags 81, 82, 83), EF 0002 the address (tag C4).
 * Any other card gives null.
 */
public class DzaCardExtractor {

    private static final byte[] DF_EXTRA = {0x00, 0x02};
    private static final byte[] EF_CIVIL_STATUS = {0x00, 0x01};
    private static final byte[] EF_ADDRESS = {0x00, 0x02};
    private static final int READ_LENGTH = 223;

    public static byte[] extractAddressFile(byte[] dg11Bytes, PassportService ps, MRZInfo mrzInfo) throws CardServiceException {
        return isDza(mrzInfo) ? readFile(ps, EF_ADDRESS) : null;
    }

    public static byte[] extractCivilStatusFile(byte[] dg11Bytes, PassportService ps, MRZInfo mrzInfo) throws CardServiceException {
        return isDza(mrzInfo) ? readFile(ps, EF_CIVIL_STATUS) : null;
    }

    private static boolean isDza(MRZInfo mrzInfo) {
        return mrzInfo != null && "DZA".equals(mrzInfo.getIssuingState());
    }

    /**
     * SELECT DF 0002, SELECT the EF, then READ BINARY until a short chunk, each APDU wrapped and
     * unwrapped with the service's secure-messaging wrapper when it has one.
     */
    private static byte[] readFile(PassportService ps, byte[] efId) throws CardServiceException {
        if (transmit(ps, new CommandAPDU(0x00, 0xA4, 0x02, 0x0C, DF_EXTRA, 0)).getSW() != 0x9000
                || transmit(ps, new CommandAPDU(0x00, 0xA4, 0x02, 0x0C, efId, 0)).getSW() != 0x9000) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            int offset = out.size();
            ResponseAPDU rsp = transmit(ps, new CommandAPDU(0x00, 0xB0, (offset >> 8) & 0xFF, offset & 0xFF, READ_LENGTH));
            byte[] chunk = rsp.getData();
            if (rsp.getSW() != 0x9000 || chunk == null) {
                break;
            }
            out.write(chunk, 0, chunk.length);
            if (chunk.length < READ_LENGTH) {
                break;
            }
        }
        return out.size() == 0 ? null : out.toByteArray();
    }

    private static ResponseAPDU transmit(PassportService ps, CommandAPDU command) throws CardServiceException {
        if (ps.getWrapper() != null) command = ps.getWrapper().wrap(command);
        ResponseAPDU rsp = ps.transmit(command);
        // A reply made of the status word alone is not wrapped.
        if (ps.getWrapper() != null && rsp.getBytes().length > 2) rsp = ps.getWrapper().unwrap(rsp);
        return rsp;
    }
}
