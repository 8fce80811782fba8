/*
 * Helpers for writing EXIF fields through Sanselan. create builds a null-terminated ASCII field
 * for tags whose data type is unset or ASCII description. setGPSInDegrees writes hemisphere
 * letters and degree-minute-second values for longitude and latitude into the GPS directory. Each
 * field is removed before it is added, so repeated calls replace entries rather than duplicate
 * them.
 */
package com.brisaria.sdk.internal;

import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.fieldtypes.FieldType;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

class SanselanFixes implements TiffConstants {

    protected static TiffOutputField create(
            TagInfo tag, int byteOrder, String value)
            throws ImageWriteException {
        FieldType fieldType;
        // An unset type or the ASCII-description type becomes ASCII; any other type throws
        // ImageWriteException.
        if (tag.dataTypes == null) {
            fieldType = FIELD_TYPE_ASCII;
        } else if (tag.dataTypes == FIELD_TYPE_DESCRIPTION_ASCII) {
            fieldType = FIELD_TYPE_ASCII;
        } else {
            throw new ImageWriteException("Tag has unexpected data type.");
        }

        // this includes the null terminator.
        value += '\0';

        byte[] byteArray = fieldType.writeData(value, byteOrder);

        // The count is taken after the terminator was appended, so "E" is stored with a length of
        // 2.
        return new TiffOutputField(tag.tag, tag, fieldType, value.length(),
                byteArray);
    }

    /**
     * Stores the GPS position as degrees, minutes and seconds instead of decimal values.
     * @param outputSet
     * @param longitude
     * @param latitude
     * @throws ImageWriteException
     */
    protected void setGPSInDegrees(final TiffOutputSet outputSet, final double longitude,
                                   final double latitude) throws ImageWriteException {
        // An existing GPS directory is reused rather than replaced.
        final TiffOutputDirectory exifDirectory = outputSet.getOrCreateGPSDirectory();

        String longitudeRef = "", latitudeRef = "";
        // Zero and positive values map to E and N, negative values to W and S; the sign is dropped
        // from the magnitudes below and carried only by these letters.
        longitudeRef = longitude < 0 ? "W" : "E";
        double longitudeAbs = Math.abs(longitude);
        latitudeRef = latitude < 0 ? "S" : "N";
        double latitudeAbs = Math.abs(latitude);

        {
            final TiffOutputField gpsTagId =
                    SanselanFixes.create(TiffConstants.GPS_TAG_GPS_LONGITUDE_REF,
                            outputSet.byteOrder, longitudeRef);
            exifDirectory.removeField(TiffConstants.GPS_TAG_GPS_LONGITUDE_REF);
            exifDirectory.add(gpsTagId);
        }
        {
            final TiffOutputField gpsTagId =
                    SanselanFixes.create(TiffConstants.GPS_TAG_GPS_LATITUDE_REF, outputSet.byteOrder,
                            latitudeRef);
            exifDirectory.removeField(TiffConstants.GPS_TAG_GPS_LATITUDE_REF);
            exifDirectory.add(gpsTagId);
        }

        {
            // Degrees and minutes are truncated to whole numbers by subtracting the fractional
            // part; seconds keep their fraction. For example, 13.405 gives minutes 0.405*60 = 24.3
            // and seconds 0.3*60 = 18.0, so the result is {13, 24, 18.0}, up to floating-point
            // rounding.
            double longitudeMinutes = (longitudeAbs % 1) * 60.0;
            double longitudeSeconds = ((longitudeAbs % 1) * 60.0) % 1 * 60.0;
            Double[] longitudeDMS = {longitudeAbs - longitudeAbs % 1,
                    longitudeMinutes - (longitudeMinutes % 1),
                    longitudeSeconds};
            TiffOutputField longitudeField = TiffOutputField.create(
                    TiffConstants.GPS_TAG_GPS_LONGITUDE,
                    outputSet.byteOrder,
                    longitudeDMS);
            exifDirectory.removeField(TiffConstants.GPS_TAG_GPS_LONGITUDE);
            exifDirectory.add(longitudeField);
        }
        {
            // Same split as longitude: -33.8688 becomes S and 33.8688, with minutes 0.8688*60 =
            // 52.128 and seconds 0.128*60 = 7.68, giving {33, 52, 7.68}.
            double latitudeMinutes = (latitudeAbs % 1) * 60.0;
            double latitudeSeconds = ((latitudeAbs % 1) * 60.0) % 1 * 60.0;
            Double[] latitudeDMS = {latitudeAbs - (latitudeAbs % 1),
                    latitudeMinutes - (latitudeMinutes % 1),
                    latitudeSeconds};
            TiffOutputField latitudeField = TiffOutputField.create(
                    TiffConstants.GPS_TAG_GPS_LATITUDE, outputSet.byteOrder, latitudeDMS);
            exifDirectory.removeField(TiffConstants.GPS_TAG_GPS_LATITUDE);
            exifDirectory.add(latitudeField);
        }
    }
}
