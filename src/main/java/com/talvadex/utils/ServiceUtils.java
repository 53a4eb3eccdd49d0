package com.talvadex.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

public class ServiceUtils {

    /**
     * Reads the image stream to its end and gives its bytes Base64-encoded.
     */
    public static String encodeFaceImageToBase64(InputStream imageInputStream) throws IOException {
        return Base64.getEncoder().encodeToString(imageInputStream.readAllBytes());
    }
}
