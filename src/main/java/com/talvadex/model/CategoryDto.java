/*
 * A category code with validity dates and restrictions stored as plain strings, built by builder
 * or constructor.
 */
package com.talvadex.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CategoryDto {
    private String code;
    private String validFrom;
    private String validTo;
    private String restrictions;
}
