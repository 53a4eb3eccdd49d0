package com.talvadex.model.custom;

import java.io.IOException;
import java.io.InputStream;

import org.jmrtd.lds.icao.DG12File;

/**
 * DG12 (additional document details) as the application reads it: jMRTD's DG12File.
 */
public class DutieDG12File extends DG12File {

    public DutieDG12File(InputStream inputStream) throws IOException {
        super(inputStream);
    }
}
