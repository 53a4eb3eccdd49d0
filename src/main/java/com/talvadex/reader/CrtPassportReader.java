/*
 * Declares the native functions as a JNA interface whose shared INSTANCE loads the library the
 * first time the interface is used. Callers pass Java byte arrays as output buffers and
 * IntByReference for values the library writes back.
 */
package com.talvadex.reader;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

/**
 * JNA binding of the CRT passport scanner's native library (libCrtPassportReader), loaded from
 * jna.library.path. Every function returns 0 on success or a negative error code.
 */
public class CrtPassportReader {

    public interface CrtLibrary extends Library {
        /**
         * Native.load throws if the library cannot be found, and then the interface fails to
         * initialise.
         */
        CrtLibrary INSTANCE = Native.load("CrtPassportReader", CrtLibrary.class);

        int CrtReaderInit(int[] params);

        int CrtReaderUnInit();

        /**
         * Both results come back through the references, not through the return value.
         */
        int CrtReaderCheckCard(IntByReference cardStatus, IntByReference detectionMethod);

        int CrtReaderRecogCard(int mode, int saveOptions, byte[] buffer);

        int CrtReaderRecogDLCard(int saveOptions, byte[] buffer);

        int CrtReaderReadDGCardInfo(String cardNo, String birthDate, String expiryDate, byte[] buffer);

        int CrtReaderReadDGCardPic(String cardNo, String birthDate, String expiryDate, byte[] buffer);

        int CrtReaderCaptureAll(int type, int mode, String savePath);

        int CrtReaderAcquire(int saveOptions, String cacheDir);

        int CrtReaderSetCaptureDir(String directory);

        int CrtReaderGetCaptureDir(byte[] buffer);

        int CrtReaderCloseRFField();

        String CrtReaderGetLastError();
    }
}
