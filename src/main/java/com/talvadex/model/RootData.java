/*
 * Wraps one PersonalDetails under the key personalDetails.
 */
package com.talvadex.model;

import lombok.Data;

@Data
public class RootData {
    private PersonalDetails personalDetails;
}
