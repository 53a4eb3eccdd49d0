package com.talvadex.service;

import com.talvadex.reader.CrtPassportReaderWrapper;

import jakarta.annotation.PreDestroy;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Spring keeps one instance, so every caller shares this wrapper and its initialized state.
 */
@Service
public class CrtPassportService {

    private final CrtPassportReaderWrapper wrapper;

    public CrtPassportService() {
        this.wrapper = new CrtPassportReaderWrapper();
    }

    /**
     * Initialize passport reader
     * 
     * @return Whether initialization is successful
     */
    public boolean initialize() {
        // 1, 1 turns on both chip reading and photo reading.
        boolean initialized = wrapper.initialize(1, 1);
        if (initialized) {
            // A failure to set the cache dir is only logged, and the reader still counts as
            // initialized.
            try {
                // Set default cache directory
                wrapper.setImageCacheDir("./CRT/images");
            } catch (Exception e) {
                System.err.println("Could not set image cache dir: " + e.getMessage());
            }
        }
        return initialized;
    }

    /**
     * Read passport data (auto mode)
     * 
     * @return Card information
     */
    public CrtPassportReaderWrapper.CardInfo readPassportData() {
        // First check if there is a card
        CrtPassportReaderWrapper.CardStatus status = wrapper.checkCard();

        // isPresent is true only for status 1. checkCard has already thrown on a native error.
        if (status.isPresent()) {
            // If there is a card, read data
            return wrapper.readCard(CrtPassportReaderWrapper.MODE_AUTO,
                    CrtPassportReaderWrapper.SAVE_ALL);
        } else {
            throw new RuntimeException("No card detected or reader not initialized");
        }
    }

    /**
     * Close reader and release resources
     */
    public void close() {
        // closeRFField must run before uninitialize, because uninitialize clears the flag
        // closeRFField checks.
        try {
            wrapper.closeRFField();
            wrapper.uninitialize();
        } catch (Exception e) {
            System.err.println("Error closing reader: " + e.getMessage());
        }
    }

    /**
     * Capture single photo
     * 
     * @param lightSource Light source type
     * @return Full path of the saved image
     */
    public String capturePhoto(int lightSource) {
        File dir = new File("./CRT/images");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The name is capture_<millis>.jpg, taken from the current time.
        String fileName = "capture_" + System.currentTimeMillis() + ".jpg";
        String savePath = new File(dir, fileName).getAbsolutePath();

        wrapper.capturePhoto(lightSource, savePath);
        return savePath;
    }

    /**
     * Capture all light sources photos
     * 
     * @param type Document type
     * @param mode Capture mode
     * @return Full path passed as the save path
     */
    public String captureAll(int type, int mode) {
        File dir = new File("./CRT/images");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String fileName = "captureAll_" + System.currentTimeMillis() + ".jpg";
        String savePath = new File(dir, fileName).getAbsolutePath();

        wrapper.captureAll(type, mode, savePath);
        return savePath;
    }

    /**
     * Acquire all images from document
     * 
     * @param imgSave Save options
     * @return Map of image types to Base64 data
     */
    public Map<String, String> acquireImages(int imgSave) {
        // A fresh directory per call keeps files from earlier acquisitions out of this result.
        String dirName = "acquire_" + System.currentTimeMillis();
        File dir = new File("./CRT/images/" + dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String cacheDir = dir.getAbsolutePath();

        wrapper.acquireImage(imgSave, cacheDir);

        // After acquire, read the expected image files from cacheDir and return them
        // as base64
        Map<String, String> result = new HashMap<>();
        // Only these four names are looked for. Files the reader did not write are left out of the
        // map.
        String[] possibleFiles = { "Face.jpg", "VL.jpg", "IR.jpg", "UV.jpg" };

        for (String file : possibleFiles) {
            File imgFile = new File(dir, file);
            if (imgFile.exists()) {
                try {
                    byte[] bytes = Files.readAllBytes(imgFile.toPath());
                    String base64 = "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(bytes);
                    // The key drops the extension, so "VL.jpg" becomes "VL", and the value is a
                    // JPEG data URI.
                    result.put(file.replace(".jpg", ""), base64);
                } catch (Exception e) {
                    // A read failure is stored under the full name, such as "IR.jpg", with error
                    // text instead of image data.
                    result.put(file, "Error reading file: " + e.getMessage());
                }
            }
        }

        return result;
    }

    /**
     * Clean up resources when service is destroyed
     */
    @PreDestroy
    public void cleanup() {
        // Runs at container shutdown so the native reader is released.
        close();
    }
}
