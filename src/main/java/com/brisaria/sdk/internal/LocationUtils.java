/*
 * Copies a capture's location into metadata. Latitude, longitude, altitude and accuracy go into
 * the result map as strings under MAP-prefixed keys, and the coordinates are also written as GPS
 * tags in the TIFF output set via SanselanFixes. With a null location nothing is written.
 */
package com.brisaria.sdk.internal;

import android.location.Location;

import java.util.Map;

import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

class LocationUtils {
    private static final String TAG = ExifUtils.class.getCanonicalName();

    protected void setLocation(Map result, TiffOutputSet outputSet, CaptureProperties captureProperties) {
        Location location = captureProperties.getLocation();
        if(location != null) {
            result.put("MAPLatitude", ""+location.getLatitude());
            result.put("MAPLongitude", ""+location.getLongitude());
            result.put("MAPAltitude", ""+location.getAltitude());
            result.put("MAPGPSAccuracyMeters", ""+location.getAccuracy());
            try {
                //I don't need to add it to the result object
                SanselanFixes fixesWrapper = new SanselanFixes();
                // Longitude comes first, matching setGPSInDegrees' parameter order. If the write
                // fails it is only logged, and the map entries already added remain.
                fixesWrapper.setGPSInDegrees(outputSet, location.getLongitude(), location.getLatitude());
            }  catch (ImageWriteException e) {
                BrisariaLogger.d(TAG, String.format("Couldn't get the description from the metadata"));
            }
        }
    }
}
