package com.talvadex.model.custom;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import org.jmrtd.lds.icao.DG12File;

/**
 * DG12 (additional document details), parsed by jMRTD's DG12File. The image of the front is given
 * Base64-encoded, null when the file holds none.
 */
public class DutieDG12File {

    private final DG12File dg12File;

    public DutieDG12File(InputStream inputStream) throws IOException {
        this.dg12File = new DG12File(inputStream);
    }

    public String getIssuingAuthority() {
        return dg12File.getIssuingAuthority();
    }

    public String getDateOfIssue() {
        return dg12File.getDateOfIssue();
    }

    public String getImageOfFront() {
        byte[] image = dg12File.getImageOfFront();
        return image == null ? null : Base64.getEncoder().encodeToString(image);
    }
}
