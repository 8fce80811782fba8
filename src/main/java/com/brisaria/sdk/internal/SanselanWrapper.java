/*
 * Reads a file's metadata with Sanselan and casts it to JpegImageMetadata; a metadata object of
 * any other type makes the cast throw ClassCastException, while null passes through.
 */
package com.brisaria.sdk.internal;

import java.io.File;
import java.io.IOException;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;

public class SanselanWrapper {

    protected JpegImageMetadata getMetadata(File file) throws IOException, ImageReadException {
        return (JpegImageMetadata) Sanselan.getMetadata(file);
    }
}
