/*
 * Groups extra personal details, each held as a FieldValue. Lombok @Data generates the getters,
 * setters, equals, hashCode and toString.
 */
package com.talvadex.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class AdditionalDetails {
    private FieldValue personalNumber;
    private FieldValue placeOfBirth;
    private FieldValue otherNames;
	private FieldValue permanentAddress;
    private FieldValue fullDateOfBirth;
    private FieldValue nameOfHolder;
    private FieldValue telephoneNumber;
    private FieldValue email;
    private FieldValue fatherName;
    private FieldValue profession;
    private FieldValue address;
    private FieldValue communeCode;
    private FieldValue maritalStatus;
    private FieldValue maritalStatusArabic;
    private FieldValue bloodGroup;
    private FieldValue genderArabic;
    @JsonProperty("address_ar")
    private FieldValue addressAr;
    @JsonProperty("civil_status_fr")
    private FieldValue civilStatusFr;
    @JsonProperty("civil_status_ar")
    private FieldValue civilStatusAr;
}
