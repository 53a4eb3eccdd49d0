package com.talvadex.model.custom;

import java.io.IOException;
import java.io.InputStream;

import org.jmrtd.lds.icao.DG12File;

/**
 * DG12 (additional document details), parsed by jMRTD's DG12File.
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
}
