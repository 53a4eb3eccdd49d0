package com.talvadex.reader;

import com.sun.jna.ptr.IntByReference;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * CRT Passport Reader Wrapper Class
 * Provides Java JNA interface for the CRT Passport Reader native library
 */
public class CrtPassportReaderWrapper {

    // Initialization status
    private boolean initialized = false;

    // Buffer size for dump information (64KB)
    private static final int BUFFER_SIZE = 65536;

    // Card reading mode constants
    public static final int MODE_AUTO = 0; // Auto mode
    public static final int MODE_CHIP = 1; // Chip only mode
    public static final int MODE_OCR = 2; // OCR only mode

    // Card information save options
    public static final int SAVE_NONE = 0; // No save
    public static final int SAVE_IMAGE = 1 << 0; // Save image (0x01)
    public static final int SAVE_WHITE_LIGHT = 1 << 1; // Save white light (0x02)
    public static final int SAVE_UV_LIGHT = 1 << 2; // Save UV light (0x04)
    public static final int SAVE_INFRARED = 1 << 3; // Save infrared (0x08)
    /**
     * Equals SAVE_IMAGE | SAVE_WHITE_LIGHT | SAVE_UV_LIGHT | SAVE_INFRARED, which is 1+2+4+8 = 15.
     * The flags are bits and may be OR-ed together.
     */
    public static final int SAVE_ALL = 0x0F; // Save all information

    // Error code mapping
    private static final Map<Integer, String> ERROR_CODES = new HashMap<>();

    static {
        // Codes not in this map are reported by getErrorString as "Unknown error: <code>".
        ERROR_CODES.put(0, "Success");
        ERROR_CODES.put(-100, "ERR_READER_NOT_INIT - Not initialized");
        ERROR_CODES.put(-101, "ERR_READER_INVALID_PARAMS - Invalid parameters");
        ERROR_CODES.put(-102, "ERR_READER_TAKE_PHOTOS - Photo taking failed");
        ERROR_CODES.put(-103, "ERR_READER_MRZ_RECOGNIZE - MRZ recognition failed");
        ERROR_CODES.put(-104, "ERR_READER_PAGE_RECOG - Page recognition failed");
        ERROR_CODES.put(-105, "ERR_READER_READ_CHIP - Chip reading failed");
        ERROR_CODES.put(-106, "ERR_READER_UNKNOWN_CARD - Unknown certificate type");
        ERROR_CODES.put(-107, "ERR_READER_OPERATION - Operation failed");
        ERROR_CODES.put(-108, "ERR_READER_FUNC_UNSUPPORT - Feature not supported");
        ERROR_CODES.put(-109, "ERR_READER_INITIALIZATION - Initialization failed");
        ERROR_CODES.put(-110, "ERR_READER_NO_CARD - No card");
        ERROR_CODES.put(-111, "ERR_READER_READ_IDCARD2 - Failed to read 2nd ID");
        ERROR_CODES.put(-112, "ERR_READER_MRZ_WRONG - Non MRZ code");
    }

    /**
     * Initialize reader
     * 
     * @param readChip  Whether to read chip (1-yes, 0-no)
     * @param readPhoto Whether to read photo (1-yes, 0-no)
     * @return Whether initialization is successful
     */
    public boolean initialize(int readChip, int readPhoto) {
        // The native init reads an eight-int array. Only the chip and photo flags are set, and
        // every other slot is passed as 0.
        int[] params = new int[8];
        params[0] = readChip;
        params[1] = readPhoto;
        params[2] = 0; // Reserved
        // params[3-7] remain 0

        int result = CrtPassportReader.CrtLibrary.INSTANCE.CrtReaderInit(params);
        // initialized stays false after a failed init, so uninitialize and closeRFField then skip
        // their native calls.
        this.initialized = (result == 0);
        if (!this.initialized) {
            System.err.println("Initialization failed: " + getErrorString(result));
        }
        return this.initialized;
    }

    /**
     * Uninitialize reader
     */
    public void uninitialize() {
        if (initialized) {
            CrtPassportReader.CrtLibrary.INSTANCE.CrtReaderUnInit();
            this.initialized = false;
        }
    }

    /**
     * Check card status
     * 
     * @return CardStatus object containing card presence status and detection
     *         method
     */
    public CardStatus checkCard() {
        IntByReference cardStatus = new IntByReference();
        IntByReference detectionMethod = new IntByReference();
        int result = CrtPassportReader.CrtLibrary.INSTANCE.CrtReaderCheckCard(cardStatus, detectionMethod);
        if (result != 0) {
            throw new RuntimeException("Check card failed: " + getErrorString(result));
        }
        return new CardStatus(cardStatus.getValue(), detectionMethod.getValue());
    }

    /**
     * Read card
     * 
     * @param mode        Reading mode (MODE_AUTO, MODE_CHIP, MODE_OCR)
     * @param saveOptions Information to save options
     * @return Card information
     */
    public CardInfo readCard(int mode, int saveOptions) {
        // The native call writes text into this 64 KB buffer. Bytes it does not write stay 0.
        byte[] buffer = new byte[BUFFER_SIZE];
        int result = CrtPassportReader.CrtLibrary.INSTANCE.CrtReaderRecogCard(mode, saveOptions, buffer);

        // If it fails due to MRZ wrong (-112), it might be an eDL
        if (result == -112) {
            System.out.println("Standard recognition returned -112. Attempting eDL DL recognition...");
            // The DL call takes no mode and writes into the same buffer, cleared of the first attempt.
            Arrays.fill(buffer, (byte) 0);
            result = CrtPassportReader.CrtLibrary.INSTANCE.CrtReaderRecogDLCard(saveOptions, buffer);
        }

        // If chip reading fails, fall back to OCR-only mode
        if (result == -105) {
            System.out.println("Chip reading failed (-105). Falling back to OCR-only mode...");
            Arrays.fill(buffer, (byte) 0);
            result = CrtPassportReader.CrtLibrary.INSTANCE.CrtReaderRecogCard(MODE_OCR, saveOptions, buffer);
        }

        // Zero bytes decode to U+0000, which trim() removes along with spaces, so an untouched
        // buffer becomes an empty string.
        String infoString = new String(buffer, StandardCharsets.UTF_8).trim();

        // If recognition failed but data was still returned, parse it and don't throw
        // exception immediately
        if (result != 0 && infoString.contains("=") && infoString.length() > 10) {
            System.out.println("Recognition returned error " + result + " but buffer has data. Parsing partial results...");
            CardInfo info = parseCardInfo(infoString);
            info.lastError = getErrorString(result);

            // Add specific hint if it was a MRZ failure
            if (result == -103 || result == -112) {
                info.lastError += " (Tip: Check if the document is placed correctly and not upside down)";
            }
            return info;
        }

        if (result != 0) {
            String errorMsg = getErrorString(result);
            if (result == -103 || result == -112) {
                errorMsg += " (Tip: Check if the document is placed correctly and not upside down)";
            }
            throw new RuntimeException("Read card failed: " + errorMsg);
        }

        // On full success lastError stays the empty string.
        return parseCardInfo(infoString);
    }

    /**
     * Read DG1 information
     * 
     * @param cardNo     Passport number
     * @param birthDate  Birth date
     * @param expiryDate Expiry date
     * @return Card information
     */
    public CardInfo readDG1(String cardNo, String birthDate, String expiryDate) {
        byte[] buffer = new byte[BUFFER_SIZE];
        // The three values are passed to the native call as given. Any non-zero result throws, and
        // the buffer is discarded.
        int result = CrtPassportReader.CrtLibrary.INSTANCE.CrtReaderReadDGCardInfo(
                cardNo, birthDate, expiryDate, buffer);
        if (result != 0) {
            throw new RuntimeException("Read DG1 failed: " + getErrorString(result));
        }
        String infoString = new String(buffer, StandardCharsets.UTF_8).trim();
        return parseCardInfo(infoString);
    }

    /**
     * Read DG2 image
     * 
     * @param cardNo     Passport number
     * @param birthDate  Birth date
     * @param expiryDate Expiry date
     * @return Text returned by the reader for the photo
     */
    public String readDG2Image(String cardNo, String birthDate, String expiryDate) {
        byte[] buffer = new byte[BUFFER_SIZE];
        int result = CrtPassportReader.CrtLibrary.INSTANCE.CrtReaderReadDGCardPic(
                cardNo, birthDate, expiryDate, buffer);
        if (result != 0) {
            throw new RuntimeException("Read DG2 failed: " + getErrorString(result));
        }
        return new String(buffer, StandardCharsets.UTF_8).trim();
    }

    /**
     * Capture single photo
     * 
     * @param lightSource Light source type
     * @param savePath    Save path
     */
    public void capturePhoto(int lightSource, String savePath) {
        // Uses the CaptureAll entry point with the light source as its first argument and the mode
        // fixed at 0.
        int result = CrtPassportReader.CrtLibrary.INSTANCE.CrtReaderCaptureAll(lightSource, 0, savePath);
        if (result != 0) {
            throw new RuntimeException("Capture failed: " + getErrorString(result));
        }
    }

    /**
     * Capture all photos
     * 
     * @param type     Document type
     * @param mode     Capture mode
     * @param savePath Save path
     */
    public void captureAll(int type, int mode, String savePath) {
        int result = CrtPassportReader.CrtLibrary.INSTANCE.CrtReaderCaptureAll(type, mode, savePath);
        if (result != 0) {
            throw new RuntimeException("CaptureAll failed: " + getErrorString(result));
        }
    }

    /**
     * Acquire ID card images
     * 
     * @param saveOptions Save options
     * @param cacheDir    Cache directory
     */
    public void acquireImage(int saveOptions, String cacheDir) {
        int result = CrtPassportReader.CrtLibrary.INSTANCE.CrtReaderAcquire(saveOptions, cacheDir);
        if (result != 0) {
            throw new RuntimeException("Acquire failed: " + getErrorString(result));
        }
    }

    /**
     * Set image cache directory
     * 
     * @param directory Cache directory path
     */
    public void setImageCacheDir(String directory) {
        int result = CrtPassportReader.CrtLibrary.INSTANCE.CrtReaderSetCaptureDir(directory);
        if (result != 0) {
            throw new RuntimeException("Set cache dir failed: " + getErrorString(result));
        }
    }

    /**
     * Get image cache directory
     * 
     * @return Cache directory path
     */
    public String getImageCacheDir() {
        // Only 256 bytes are offered to the native call for the directory text.
        byte[] buffer = new byte[256];
        int result = CrtPassportReader.CrtLibrary.INSTANCE.CrtReaderGetCaptureDir(buffer);
        if (result != 0) {
            throw new RuntimeException("Get cache dir failed: " + getErrorString(result));
        }
        return new String(buffer, StandardCharsets.UTF_8).trim();
    }

    /**
     * Close RF field
     */
    public void closeRFField() {
        // Skipped before init and after uninitialize, which is why close() calls this before
        // uninitialize.
        if (initialized) {
            CrtPassportReader.CrtLibrary.INSTANCE.CrtReaderCloseRFField();
        }
    }

    /**
     * Get last error message
     * 
     * @return Error message
     */
    private String getLastError() {
        return CrtPassportReader.CrtLibrary.INSTANCE.CrtReaderGetLastError();
    }

    /**
     * Get error string
     * 
     * @param errorCode Error code
     * @return Error description string
     */
    private String getErrorString(int errorCode) {
        // Each call also queries the native last-error text. For example, -110 yields
        // "ERR_READER_NO_CARD - No card - <native text>".
        return ERROR_CODES.getOrDefault(errorCode, "Unknown error: " + errorCode) +
                " - " + getLastError();
    }

    /**
     * Parse dump information string
     * 
     * @param infoString Dump format string (key=value,key=value,...)
     * @return Parsed CardInfo
     */
    private CardInfo parseCardInfo(String infoString) {
        CardInfo info = new CardInfo();
        // A value containing a comma is cut there. The remainder becomes a pair of its own, or is
        // dropped if it has no '='.
        String[] pairs = infoString.split(",");

        for (String pair : pairs) {
            // The limit of 2 keeps any further '=' in the value: "Name=A=B" gives key Name and
            // value "A=B".
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                String key = keyValue[0].trim();
                String value = keyValue[1].trim();

                // Unknown keys are ignored, absent keys keep their "" default, and a repeated key
                // keeps its last value.
                switch (key) {
                    case "IDType":
                        info.idType = value;
                        break;
                    case "IDFlag":
                        info.idFlag = value;
                        break;
                    case "Country":
                        info.country = value;
                        break;
                    case "Name":
                        info.name = value;
                        break;
                    case "Gender":
                        info.gender = value;
                        break;
                    case "Birth":
                        info.birthDate = value;
                        break;
                    case "IDNo":
                        info.idNumber = value;
                        break;
                    case "Issue":
                        info.issueDate = value;
                        break;
                    case "Expire":
                        info.expiryDate = value;
                        break;
                    case "Nation":
                        info.nation = value;
                        break;
                    case "Address":
                        info.address = value;
                        break;
                    case "Authority":
                        info.authority = value;
                        break;
                    case "MrzCode":
                        // Both LF and CR are removed, so the MRZ lines are joined into one string.
                        info.mrzCode = value.replace("\n", "").replace("\r", "");
                        break;
                    case "Side":
                        info.side = value;
                        break;
                }
            }
        }

        return info;
    }

    /**
     * Card Status Information
     * Card presence status and detection method
     */
    public static class CardStatus {
        public final int cardPresent; // Card presence status (1-has card)
        public final int detectionMethod; // Card detection method (1-chip, 2-camera)

        public CardStatus(int cardPresent, int detectionMethod) {
            this.cardPresent = cardPresent;
            this.detectionMethod = detectionMethod;
        }

        /**
         * Any value other than 1, including 0, counts as no card.
         */
        public boolean isPresent() {
            return cardPresent == 1;
        }

        public boolean isChipDetected() {
            return detectionMethod == 1;
        }

        public boolean isCameraDetected() {
            return detectionMethod == 2;
        }
    }

    /**
     * Card Information
     */
    public static class CardInfo {
        /**
         * Every field defaults to "", so a key missing from the dump never leaves a null.
         */
        public String idType = ""; // Certificate type
        public String idFlag = ""; // Certificate flag
        public String country = ""; // Issuing country
        public String name = ""; // Name
        public String gender = ""; // Gender
        public String birthDate = ""; // Date of birth
        public String idNumber = ""; // ID number
        public String issueDate = ""; // Issue date
        public String expiryDate = ""; // Expiry date
        public String nation = ""; // Nation
        public String address = ""; // Address
        public String authority = ""; // Issuing authority
        public String mrzCode = ""; // MRZ code (line breaks removed)
        public String side = ""; // Side information
        public String lastError = ""; // Last recognition error

        @Override
        public String toString() {
            return String.format("CardInfo{idType='%s', name='%s', idNumber='%s', error='%s'}",
                    idType, name, idNumber, lastError);
        }
    }
}
