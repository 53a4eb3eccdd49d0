package com.talvadex.model.custom;

import java.io.IOException;
import java.io.InputStream;

import org.jmrtd.lds.icao.DG11File;

/**
 * DG11 (additional personal details) as the application reads it: jMRTD's DG11File.
 */
public class DutieDG11File extends DG11File {

    public DutieDG11File(InputStream inputStream) throws IOException {
        super(inputStream);
    }
}
