package com.talvadex.model;

import lombok.Data;

/**
 * This class represents a collection of images.
 * It contains five image fields: OCRPhotoPath, faceImage, faceImageBase64, signatureImage, and signatureImageBase64.
 * Each of these fields is represented by an instance of the FieldValue class.
 *
 */
@Data
public class Images {
    /**
     * Lombok derives the accessors getOCRPhotoPath and setOCRPhotoPath from this exact name.
     */
    private FieldValue OCRPhotoPath;
    private FieldValue faceImage;
    private FieldValue faceImageBase64;
    private FieldValue signatureImage;
    private FieldValue signatureImageBase64;
}
