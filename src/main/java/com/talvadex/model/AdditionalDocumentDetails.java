/*
 * Holds a document's issuing authority and issue date as FieldValue entries.
 */
package com.talvadex.model;

import lombok.Data;

@Data
public class AdditionalDocumentDetails {
	private  FieldValue issuingAuthority;
	private  FieldValue dateOfIssue;

}
