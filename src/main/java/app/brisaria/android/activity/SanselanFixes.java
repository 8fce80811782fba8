/*
 * Writes a position into the GPS directory of a Sanselan TIFF output set as hemisphere letters
 * plus degree, minute and second values. Each of the four GPS fields is removed before it is
 * added, so calling setGPSInDegrees again replaces the position instead of duplicating fields.
 * create builds the ASCII fields holding the hemisphere letters.
 */
package app.brisaria.android.activity;

import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.fieldtypes.FieldType;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class SanselanFixes implements TiffConstants {

  public static void setGPSInDegrees(
      final TiffOutputSet outputSet,
      final double longitude,
      final double latitude) throws ImageWriteException {
    final TiffOutputDirectory exifDirectory = outputSet.getOrCreateGPSDirectory();
    final String hem;

    // Zero counts as east and the sign moves into the letter, so only the absolute value is split
    // below; likewise zero latitude counts as north.
    hem = (longitude < 0) ? "W" : "E";
    final double long2 = Math.abs(longitude);

    //Create longitude ref field
    TiffOutputField longitudeRef = create(
        TiffConstants.GPS_TAG_GPS_LONGITUDE_REF,
        outputSet.byteOrder, hem);
    exifDirectory.removeField(TiffConstants.GPS_TAG_GPS_LONGITUDE_REF);
    exifDirectory.add(longitudeRef);

    final String hem2 = (latitude < 0) ? "S" : "N";
    final double lat2 = Math.abs(latitude);

    //Create latitude ref field
    TiffOutputField latitudeRef = create(
        TiffConstants.GPS_TAG_GPS_LATITUDE_REF,
        outputSet.byteOrder, hem2);
    exifDirectory.removeField(TiffConstants.GPS_TAG_GPS_LATITUDE_REF);
    exifDirectory.add(latitudeRef);

    // Example: longitude -122.5 gives W, 122 degrees, 30 minutes, 0 seconds; latitude 37.7749
    // gives N, 37 degrees, 46 minutes and about 29.64 seconds, since 0.7749 times 60 is 46.494 and
    // 0.494 times 60 is 29.64. Degrees and minutes are truncated, while seconds keep their
    // fraction.
    final double longitudeMinutes = (long2 % 1) * 60;
    final double longitudeSeconds = (longitudeMinutes % 1) * 60;
    final Double[] longitudeOut = {
        (double) (long) long2,
        (double) (long) longitudeMinutes,
        longitudeSeconds
    };

    // Create longitude field
    TiffOutputField longitude2 = TiffOutputField.create(
        TiffConstants.GPS_TAG_GPS_LONGITUDE,
        outputSet.byteOrder, longitudeOut);
    exifDirectory.removeField(TiffConstants.GPS_TAG_GPS_LONGITUDE);
    exifDirectory.add(longitude2);

    final double latMinutes = (lat2 % 1) * 60;
    final double latSeconds = (latMinutes % 1) * 60;
    final Double[] latOut = {
        (double) (long) lat2,
        (double) (long) latMinutes,
        latSeconds};

    //Create latitude field
    TiffOutputField latitude2 = TiffOutputField.create(
        TiffConstants.GPS_TAG_GPS_LATITUDE,
        outputSet.byteOrder, latOut);
    exifDirectory.removeField(TiffConstants.GPS_TAG_GPS_LATITUDE);
    exifDirectory.add(latitude2);
  }

  public static TiffOutputField create(final TagInfo tagInfo, final int byteOrder,
                                       final String value) throws ImageWriteException {
    final FieldType fieldType;

    // Accepts only tags with no declared type or the ASCII description; any other tag gets an
    // ImageWriteException.
    if (tagInfo.dataTypes == null) {
      fieldType = FIELD_TYPE_ASCII;
    } else if (tagInfo.dataTypes == FIELD_TYPE_DESCRIPTION_ASCII) {
      fieldType = FIELD_TYPE_ASCII;
    } else {
      throw new ImageWriteException("Tag has unexpected data type.");
    }

    // ASCII values are written null-terminated
    final byte[] mValue
        = fieldType.writeData(value + '\000', byteOrder);
    // The count includes the terminating NUL, so "E" is stored with count 2.
    return new TiffOutputField(tagInfo.tag, tagInfo, fieldType,
        value.length() + 1, mValue);
  }
}
