package com.talvadex.model;

import java.util.List;

import lombok.Data;

/**
 * Represents the personal details of an individual, including various detail sections and images.
 * This class encompasses all the relevant information about a person, such as their basic details, additional details,
 * additional document details, images, and categories.
 *
 */
@Data
public class PersonalDetails {
    private BasicDetails basicDetails;
    private AdditionalDetails additionalDetails;
    private AdditionalDocumentDetails additionalDocumentDetails;
    private Images images;
    /**
     * Null, not empty, until it is set.
     */
    private List<CategoryDto> categories;

}
