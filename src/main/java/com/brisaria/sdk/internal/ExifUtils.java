/*
 * Reads and rewrites JPEG EXIF metadata for captured images, and gives each image of a sequence a
 * location taken from a GPX track. calculateLocationForSequence sorts the images by capture date
 * and loads track points, either from the GPX file or from the images' own GPS tags. It then walks
 * images and points forward in time together and emits one CapturePropertiesAndFile per image.
 * addCaptureProperties, writeDateTimeOriginal and addDirectionTag build a TiffOutputSet from the
 * existing EXIF through getTiffOutputSet and serialize it with writeLossless, which returns the
 * new JPEG bytes rather than saving them. The static useLossy flag is shared by all instances:
 * after one lossless write fails, every later write in the process is lossy.
 */
package com.brisaria.sdk.internal;

import android.location.Location;
import android.media.ExifInterface;

import com.google.gson.Gson;
import com.brisaria.sdk.MAPOrganization;
import com.brisaria.sdk.sequences.MAPSequence;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.ticofab.androidgpxparser.parser.GPXParser;
import io.ticofab.androidgpxparser.parser.domain.TrackPoint;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.common.RationalNumber;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.GPSTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.fieldtypes.FieldType;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.joda.time.DateTime;
import org.json.JSONException;

/**
 * Utils for working with EXIF data
 */
public class ExifUtils {
    /**
     * Description JSON key; addCaptureProperties removes it from a reused description and never
     * puts it back.
     */
    public final static String MAP_SETTINGS_PROJECT = "MAPSettingsProject";
    /**
     * Description JSON key for the organization; set to an empty string for the public
     * organization, otherwise to the organization's key.
     */
    public final static String MAP_SETTINGS_ORGANIZATION_KEY = "MAPOrganizationKey";
    /**
     * Fixed text that fallbackUpdateEXIFUserCommentTAG writes into the UserComment tag.
     */
    public static final String BRISARIA_USER_COMMENT_FALLBACK_TAG_VALUE = "Brisaria android app image";
    /**
     * Tag info for ImageDescription (0x010e); addCaptureProperties only reads its first data type,
     * which sets the field type of the JSON description it writes.
     */
    public static final TagInfo.Text IMAGE_DESCRIPTION_TAG_INFO = new TagInfo.Text(
            "ImageDescription",
            0x010e,
            ExifTagConstants.FIELD_TYPE_DESCRIPTION_ASCII,
            1,
            ExifTagConstants.EXIF_DIRECTORY_EXIF_IFD
    );
    /**
     * Same tag number as IMAGE_DESCRIPTION_TAG_INFO, used to find and remove an existing
     * description field in the root directory before a new one is added.
     */
    public final static int IMAGE_DESCRIPTION_FIELD_TAG = 0x010e;
    /**
     * Description JSON key holding the organization's private-repository flag.
     */
    public final static String MAP_SETTINGS_ORGANIZATION_PRIVATE = "MAPPrivate";

    private static final String TAG = ExifUtils.class.getCanonicalName();
    public static final String MAP_SETTINGS_PROJECT_NAME = "MAPSettingsProjectName";
    /**
     * Slack in milliseconds when an image time is compared with a track point time: an image up to
     * 1000 ms before a point still snaps to it, and an image more than 1000 ms after the last
     * point falls back to its own EXIF location.
     */
    private static final long OUTSIDE_TOLERANCE_MILLIS = 1000;
    /**
     * One Gson instance, shared by all instances, for reading and writing the description JSON.
     */
    private static Gson gson = new Gson();
    /**
     * Static and sticky: once writeLossless falls back to lossy it sets this, and every later call
     * in the process, from any instance, skips the lossless attempt.
     */
    private static boolean useLossy = false;
    /**
     * Set to true by fallbackUpdateEXIFUserCommentTAG before it touches the file.
     */
    private static boolean userCommentFallbackCount = false;
    /**
     * EXIF date layout; formatted output is always 19 characters, which writeDateTimeOriginal
     * relies on for its ASCII byte count.
     */
    private static String exifDateFormat = "yyyy:MM:dd HH:mm:ss";
    /**
     * Source of JPEG metadata for every instance method that reads EXIF.
     */
    private SanselanWrapper sanselanWrapper;

    public ExifUtils(SanselanWrapper sanselanWrapper) {
        this.sanselanWrapper = sanselanWrapper;
    }

    /**
     * Writes direction as a single RATIONAL GPSImgDirection with denominator 100, replacing any
     * earlier value; a null direction fails when it is unboxed.
     */
    protected static void writeDirectionTag(Integer direction, TiffOutputSet outputSet)
            throws ImageWriteException {
        TiffOutputDirectory outputDirectory = outputSet.getOrCreateGPSDirectory();
        // 77 ('M') marks big endian (Motorola) byte order
        ByteOrder order = outputSet.byteOrder == 77 ?
                ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;

        // Eight bytes hold one RATIONAL, numerator first and then denominator, each as four bytes;
        // for direction 45 they are 4500 and 100.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.put(intToUnsignedByteArray(direction * 100, order));
        buffer.put(intToUnsignedByteArray(100, order));
        buffer.flip();
        byte[] bytes = new byte[8];
        buffer.get(bytes);

        // Removing the tag from both the GPS directory and the whole set leaves only the field
        // added below.
        outputDirectory.removeField(TiffConstants.GPS_TAG_GPS_IMG_DIRECTION);
        outputSet.removeField(TiffConstants.GPS_TAG_GPS_IMG_DIRECTION);
        outputDirectory.add(new TiffOutputField(GPSTagConstants.GPS_TAG_GPS_IMG_DIRECTION,
                TiffFieldTypeConstants.FIELD_TYPE_RATIONAL, 1, bytes));
    }

    /**
     * Serializes the image with tiffOutputSet as its EXIF and returns the new JPEG bytes; the file
     * itself is only read. A lossless rewrite is tried first, and lossy is used if it overflows or
     * cannot read the image, or if an earlier call has already set useLossy.
     */
    protected static byte[] writeLossless(File file, TiffOutputSet tiffOutputSet)
            throws ImageReadException, IOException, ImageWriteException {
        // getTotalSpace is the size of the partition that holds the file, not the size of the
        // image.
        BrisariaLogger.d(TAG, String.format("writeLossless: pictureData = %s",
                file.getTotalSpace()));

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] bytes = null;

        long start = System.currentTimeMillis();
        String method;
        if (!useLossy) {
            try {
                (new ExifRewriter()).updateExifMetadataLossless(file, bos, tiffOutputSet);
                bos.close();
                bytes = bos.toByteArray();
            } catch (ExifRewriter.ExifOverflowException | ImageReadException e) {
                BrisariaLogger.d(TAG, "Exception updating exif lossless: " + e);
                // we ran into the constraint of updating EXIF lossless, switch to lossy moving forward
                bos = new ByteArrayOutputStream();
            }
        }

        // bytes is still null here only when the lossless attempt threw, so the lossy branch then
        // runs on the freshly created stream.
        if (!useLossy && bytes != null) {
            bos.close();
            method = "lossless";
        } else {
            BrisariaLogger.d(TAG, "writing lossy ...");
            (new ExifRewriter()).updateExifMetadataLossy(file, bos, tiffOutputSet);
            bos.close();
            bytes = bos.toByteArray();

            // Setting the flag here makes later writes skip the lossless attempt entirely.
            useLossy = true;
            method = "lossy";
        }

        long stop = System.currentTimeMillis();
        long duration = stop - start;
        BrisariaLogger.d(TAG, "Updating EXIF data" + ", " + method + ", took " + duration + " ms. Size " + bytes.length);
        return bytes;
    }


    /**
     * Packs the low 32 bits of v into four bytes. If order equals the platform's native order the
     * least significant byte goes first, otherwise the most significant; 4500 (0x1194) gives 94 11
     * 00 00 in the first case and 00 00 11 94 in the second. Bits above 32 are dropped.
     */
    protected static byte[] intToUnsignedByteArray(long v, ByteOrder order) {

        Long value = v;

        byte[] output = new byte[4];
        int ch1, ch2, ch3, ch4;

        if (order.equals(ByteOrder.nativeOrder())) {
            ch4 = (byte) ((value & 0xFF000000) >> 24);
            ch3 = (byte) ((value & 0x00FF0000) >> 16);
            ch2 = (byte) ((value & 0x0000FF00) >> 8);
            ch1 = (byte) (value & 0x000000FF);

            output[3] = (byte) ch4;
            output[2] = (byte) ch3;
            output[1] = (byte) ch2;
            output[0] = (byte) ch1;
        } else {

            ch1 = (byte) ((value & 0xFF000000) >> 24);
            ch2 = (byte) ((value & 0x00FF0000) >> 16);
            ch3 = (byte) ((value & 0x0000FF00) >> 8);
            ch4 = (byte) (value & 0x000000FF);

            output[0] = (byte) ch1;
            output[1] = (byte) ch2;
            output[2] = (byte) ch3;
            output[3] = (byte) ch4;
        }

        return output;
    }

    /**
     * Formats the absolute value of a coordinate as degrees/1, minutes/1, seconds×1000/1000, each
     * followed by a comma, so the sign is lost and the caller must write the hemisphere. Trace for
     * 37.7749: deg 37, tmp 46.494, minute 46, seconds part (46.494×60 − 2760)×1000 ≈ 29640, giving
     * "37/1,46/1,29640/1000," (the last digit can drop by one through truncation of floating
     * error).
     */
    protected static String DMSconv(double coordinate) {
        StringBuffer buffer = new StringBuffer();
        double coord = Math.abs(coordinate);
        int deg = (int) coord;
        // tmp is the fractional degrees converted to minutes, computed as coord×60 − deg×60.
        double tmp = coord * 60 - deg * 60;
        int minute = (int) tmp;
        buffer.setLength(0);
        buffer.append(deg).append("/1,").append(minute)
                .append("/1,").append((int) ((tmp * 60 - minute * 60) * 1000))
                .append("/1000,");
        return buffer.toString();
    }

    /**
     * Parses up to three comma-separated "numerator/denominator" parts as degrees, minutes and
     * seconds and returns D + M/60 + S/3600. "4500/100" gives 45.0; "37/1,46/1,29640/1000" gives
     * about 37.7749. A part with no slash fails when the missing denominator is indexed, and a
     * non-numeric part throws NumberFormatException.
     */
    protected static Float convertToDegree(String stringDMS) {
        Float result = new Float(0);
        // The limit of 3 keeps anything after the second comma in the seconds part.
        String[] DMS = stringDMS.split(",", 3);

        Double D = 0D;
        Double M = 0D;
        Double S = 0D;

        if (DMS.length > 0) {
            // degree
            String[] stringD = DMS[0].split("/", 2);
            Double degreeDouble = new Double(stringD[0]);
            Double degreeDenominator = new Double(stringD[1]);
            D = degreeDouble / degreeDenominator;
        }

        if (DMS.length > 1) {
            // minutes
            String[] stringM = DMS[1].split("/", 2);
            Double minutesDouble = new Double(stringM[0]);
            Double minutesDenominator = new Double(stringM[1]);
            M = minutesDouble / minutesDenominator;
        }

        if (DMS.length > 2) {
            // seconds
            String[] stringS = DMS[2].split("/", 2);
            Double secondsDouble = new Double(stringS[0]);
            Double secondsDenominator = new Double(stringS[1]);
            S = secondsDouble / secondsDenominator;
        }

        // Missing minutes or seconds stay at zero, so a single part is read as plain degrees.
        result = new Float(D + (M / 60) + (S / 3600));

        return result;
    }

    /**
     * Bearing from thisLocation to otherLocation plus an optional offset, brought into [0, 360)
     * for any sum of at least −360. Android's bearingTo returns −180 to 180, so −90 with no offset
     * becomes 270, and 170 with offset 90 becomes 260.
     */
    protected static float bearing(Location thisLocation, Location otherLocation, Integer bearingOffset) {
        float bearing = thisLocation.bearingTo(otherLocation);

        if (bearingOffset != null) bearing += bearingOffset;

        // Adding 360 before the modulo keeps negative sums positive, since Java's % keeps the sign
        // of the dividend.
        bearing = (bearing + 360) % 360;

        return bearing;
    }

    /**
     * Puts the track point's position and elevation into captureProperties, and copies the bearing
     * into azimuth and true heading. A bearing is computed only when bearingOffset is non-null:
     * toward the next point, or from the previous point when this one is last. A lone point keeps
     * bearing 0.
     */
    private static void getLocationFromWaypoint(Integer bearingOffset, List<TrackPoint> trackPoints, TrackPoint point,
                                         CaptureProperties captureProperties) {
        Location loc = LocationFactory.newLocation("gpx1");
        loc.setLatitude(point.getLatitude());
        loc.setLongitude(point.getLongitude());
        loc.setAltitude(point.getElevation());
        // the bearing defaults to zero
        loc.setBearing(0);
        if (bearingOffset != null) {
            // Positions come from indexOf, so they depend on TrackPoint.equals; a point equal to
            // an earlier one resolves to that earlier index.
            if (trackPoints.indexOf(point) < trackPoints.size() - 1) {
                TrackPoint nextPoint = trackPoints.get(trackPoints.indexOf(point) + 1);
                Location otherLoc = LocationFactory.newLocation("brisaria1");
                otherLoc.setLatitude(nextPoint.getLatitude());
                otherLoc.setLongitude(nextPoint.getLongitude());

                loc.setBearing(ExifUtils.bearing(loc, otherLoc, bearingOffset));
            } else if (trackPoints.indexOf(point) > 0) {
                TrackPoint previousPoint = trackPoints.get(trackPoints.indexOf(point) - 1);
                Location otherLoc = LocationFactory.newLocation("brisaria2");
                otherLoc.setLatitude(previousPoint.getLatitude());
                otherLoc.setLongitude(previousPoint.getLongitude());

                // Arguments are swapped here so the bearing still points along the direction of
                // travel, from the previous point into this one.
                loc.setBearing(ExifUtils.bearing(otherLoc, loc, bearingOffset));
            }
        }
        captureProperties.setLocation(loc);
        captureProperties.setAzimuth(loc.getBearing());
        captureProperties.setTrueHeading(loc.getBearing());
    }

    /**
     * Writes latitude, longitude, their N/S and E/W refs, and the bearing as GPSImgDirection into
     * the file in place through Android's ExifInterface. All failures are logged and swallowed; a
     * null location only logs.
     */
    protected static void updateEXIFLocationTagsForImage(Location location, Integer bearingOffset, File oldFile) {
        if (location != null) {
            try {
                ExifInterface exifInterface = new ExifInterface(oldFile.getAbsolutePath());

                double latitude = location.getLatitude();

                // DMSconv drops the sign, so the hemisphere comes only from the ref tags set
                // below.
                String latString = DMSconv(latitude);

                exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latString);

                double longitude = location.getLongitude();
                String lonString = DMSconv(longitude);
                exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lonString);

                // Exactly zero counts as south, and a zero longitude below counts as west.
                if (latitude > 0) {
                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
                } else {
                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
                }

                if (longitude > 0) {
                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
                } else {
                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
                }


                BrisariaLogger.v(TAG, "Update EXIF Location Tags for image " + oldFile.getAbsolutePath() + ": TAG_GPS_LATITUDE_REF " + exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF).toString() + " TAG_GPS_LONGITUDE_REF " + exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF).toString());

                BrisariaLogger.v(TAG, "Update EXIF Location Tags for image " + oldFile.getAbsolutePath() + ": lat " + latitude + " lon " + longitude);

                // The bearing goes through the same degree-minute-second formatter as the
                // coordinates, so a bearing of 123.5 is stored as 123/1,30/1,0/1000.
                String directionString = DMSconv(location.getBearing());
                exifInterface.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION, directionString);

                // Nothing reaches the file until saveAttributes rewrites it.
                exifInterface.saveAttributes();
            } catch (Exception e) {
                BrisariaLogger.e(TAG, "couldn't save EXIF", e);
            }

        } else {
            BrisariaLogger.d(TAG, String.format("No Location in gpx file found for image: %s", oldFile));
        }
    }

    /**
     * Overwrites the UserComment tag in place with the fixed fallback text. Only IOException is
     * caught; the flag is raised even when the write then fails.
     */
    protected static void fallbackUpdateEXIFUserCommentTAG(File oldFile){
        try {
            userCommentFallbackCount = true;

            ExifInterface exifInterface = new ExifInterface(oldFile.getAbsolutePath());
            // Logs the previous comment before it is replaced.
            BrisariaLogger.d("UserComment", exifInterface.getAttribute(ExifInterface.TAG_USER_COMMENT));

            exifInterface.setAttribute(ExifInterface.TAG_USER_COMMENT, ExifUtils.BRISARIA_USER_COMMENT_FALLBACK_TAG_VALUE);
            exifInterface.saveAttributes();

        } catch (IOException e) {
            BrisariaLogger.d(TAG, String.format("Could not update UserComment TAG for image %s", oldFile.getAbsolutePath()));
        }
    }

    /**
     * Returns a new list that drops any point whose latitude, longitude and elevation all equal
     * those of the last kept point; time is ignored. A point that indexOf places at the last index
     * of the input is kept even when it is a duplicate. The first point is always kept, so a
     * non-empty input gives a non-empty result.
     */
    private static List<TrackPoint> removeDuplicateTrackpoints(List<TrackPoint> trackPoints) {
        List<TrackPoint> trackPointsWithoutConsecutiveDuplicates = new ArrayList<TrackPoint>();
        for (TrackPoint trackPoint : trackPoints) {
            if (trackPointsWithoutConsecutiveDuplicates.isEmpty()) {
                trackPointsWithoutConsecutiveDuplicates.add(trackPoint);
            } else {
                TrackPoint previousTrackPoint = trackPointsWithoutConsecutiveDuplicates.get(
                        trackPointsWithoutConsecutiveDuplicates.size() - 1);
                // Uses equals on the boxed values, so a null elevation on a later point fails
                // here.
                if (!previousTrackPoint.getLatitude().equals(trackPoint.getLatitude()) ||
                        !previousTrackPoint.getLongitude().equals(trackPoint.getLongitude()) ||
                        !previousTrackPoint.getElevation().equals(trackPoint.getElevation()) ||
                        trackPoints.indexOf(trackPoint) == trackPoints.size() - 1)
                {
                    trackPointsWithoutConsecutiveDuplicates.add(trackPoint);
                }
            }
        }
        return trackPointsWithoutConsecutiveDuplicates;
    }

    /**
     * Returns null when reading the metadata throws IOException or ImageReadException, so every
     * caller has to handle a null result.
     */
    protected JpegImageMetadata getJpegImageMetadata(File file) {
        JpegImageMetadata metadata = null;
        try {
            metadata = sanselanWrapper.getMetadata(file);
        } catch (IOException | ImageReadException e) {
            BrisariaLogger.d(TAG, String.format("Could not get the image metadata"));
        }
        return metadata;
    }

    /**
     * Reads the file's existing EXIF, stores bearingOffset as the GPS image direction, and returns
     * the re-encoded JPEG bytes.
     */
    protected byte[] addDirectionTag(File file, Integer bearingOffset) throws ImageReadException,
            IOException, ImageWriteException, JSONException {
        TiffOutputSet tiffOutputSet = getTiffOutputSet(file);
        writeDirectionTag(bearingOffset, tiffOutputSet);
        return writeLossless(file, tiffOutputSet);
    }

    /**
     * The date is formatted in the default time zone and written as NUL-terminated ASCII data.
     * Any previous DateTimeOriginal is removed first, so only the new value remains.
     */
    protected byte[] writeDateTimeOriginal(File file, long timestamp)
            throws ImageReadException, IOException, ImageWriteException, JSONException {
        // Starting from the existing EXIF keeps every other tag; only DateTimeOriginal is
        // replaced.
        TiffOutputSet tiffOutputSet = getTiffOutputSet(file);
        tiffOutputSet.removeField(TiffConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
        // SimpleDateFormat without a zone uses the device's default time zone, so the stored time
        // is local wall-clock time.
        String dateStr = new SimpleDateFormat(exifDateFormat).format(new Date(timestamp));
        BrisariaLogger.d(TAG, String.format("writing EXIF datetime original '%s'", dateStr));

        // The 19-character date plus the NUL terminator gives 20 bytes, which becomes the ASCII
        // count of the field.
        byte[] bytes = (dateStr + "\0").getBytes();
        TiffOutputField field = new TiffOutputField(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL,
                TiffFieldTypeConstants.FIELD_TYPE_ASCII, bytes.length, bytes);

        tiffOutputSet.removeField(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
        // DateTimeOriginal lives in the EXIF sub-directory, which is created if the file had none.
        TiffOutputDirectory exifDirectory = tiffOutputSet.getOrCreateExifDirectory();
        exifDirectory.add(field);

        return writeLossless(file, tiffOutputSet);
    }

    /**
     * Reads the existing ImageDescription and parses it as a JSON map. A missing, empty,
     * unreadable or non-JSON description yields an empty mutable map, which addCaptureProperties
     * then fills and writes back over the old text.
     */
    protected Map initDescription(JpegImageMetadata metadata) {
        Map<String, Object> description = new HashMap<>();
        TiffField tiffImageDescription = null;
        if (metadata != null) {
            tiffImageDescription = metadata.findEXIFValue(ExifTagConstants.EXIF_TAG_IMAGE_DESCRIPTION);
        }

        if (tiffImageDescription != null) {
            String desc = null;
            try {
                desc = tiffImageDescription.getStringValue();
            } catch (ImageReadException e) {
                BrisariaLogger.d(TAG, String.format("Couldn't get the description from the metadata"));
            }
            if (desc != null && !desc.isEmpty()) {
                try {
                    // Gson's untyped Map parsing turns numbers into Double, so old numeric entries
                    // come back as doubles.
                    description = gson.fromJson(desc, Map.class);
                } catch (Exception e) {
                    // we were unable to parse the EXIF_TAG_IMAGE_DESCRIPTION, we will later on overwrite it
                    BrisariaLogger.d(TAG, String.format("couldn't parse EXIF_TAG_IMAGE_DESCRIPTION description [%s], overwriting.", desc));
                }
            }
        }
        return description;
    }

    /**
     * Merges capture data into the JSON ImageDescription and writes GPS and direction tags, then
     * returns the re-encoded JPEG bytes. Entries already in an existing description are kept
     * unless overwritten here, while the project and organization keys are always cleared first.
     * Make and model come from the original EXIF, otherwise "unknown".
     */
    public byte[] addCaptureProperties(File file, CaptureProperties captureProperties, String filename)
            throws ImageReadException, IOException, ImageWriteException, JSONException {
        TiffOutputSet tiffOutputSet = getTiffOutputSet(file);
        // The description field goes into the root directory, not the EXIF sub-directory, despite
        // the variable name.
        TiffOutputDirectory exifDirectory = tiffOutputSet.getOrCreateRootDirectory();

        JpegImageMetadata metadata = getJpegImageMetadata(file);
        // getting the tiff fields for 'make' and 'model'
        TiffOutputField modelTiffField = exifDirectory.findField(ExifTagConstants.EXIF_TAG_MODEL);
        TiffOutputField makeTiffField = exifDirectory.findField(ExifTagConstants.EXIF_TAG_MAKE);

        // The azimuth is truncated to a whole degree before writing: 123.9 becomes 123, stored as
        // 12300/100.
        writeDirectionTag((int) captureProperties.getAzimuth(), tiffOutputSet);
        // grab old description if it's there
        Map<String, Object> description = (Map<String, Object>) initDescription(metadata);
        // adding location info to the description
        new LocationUtils().setLocation(description, tiffOutputSet, captureProperties);
        // adding compass info to the description
        double captureAzimuth = captureProperties.getAzimuth();
        // adding accelerometer info to the description
        Map<String, Float> accelerometerDescription = new HashMap<>();
        float[] accelData = captureProperties.getAccelerometer();
        // The accelerometer map stays empty when no data is present, but is still written as
        // MAPAccelerometerVector.
        if (null != accelData) {
            accelerometerDescription.put("x", accelData[0]);
            accelerometerDescription.put("y", accelData[1]);
            accelerometerDescription.put("z", accelData[2]);
        }

        Location location = captureProperties.getLocation();
        if (location != null) {
            // Adding location data
            description.put("MAPLatitude", location.getLatitude());
            description.put("MAPLongitude", location.getLongitude());
            description.put("MAPAltitude", location.getAltitude());
            // adding gps accuracy info to the description
            description.put("MAPGPSAccuracyMeters", location.getAccuracy());
            // Written only when a location exists, so a capture without one keeps whatever GPS
            // tags the file already had.
            new SanselanFixes().setGPSInDegrees(tiffOutputSet, location.getLongitude(), location.getLatitude());
        }
        Map<String, Object> compassDescription = new HashMap<>();
        compassDescription.put("MagneticHeading", captureAzimuth);
        compassDescription.put("TrueHeading", captureProperties.getTrueHeading());
        description.put("MAPCompassHeading", compassDescription);
        description.put("MAPSettingsUserKey", captureProperties.getUserkey());
        description.put("MAPSettingsUploadHash", captureProperties.getUploadHash());
        // A new random UUID on every call, so rewriting the same image gives it a different photo
        // id.
        description.put("MAPPhotoUUID", "" + UUID.randomUUID());

        if (null != captureProperties.getCameraUUID()) {
            description.put("MAPCameraUUID", captureProperties.getCameraUUID());
        }
        if (captureProperties.getAppName() != null)
            description.put("MAPAppNameString", captureProperties.getAppName());
        if (captureProperties.getAppVersion() != null)
            description.put("MAPVersionString", captureProperties.getAppVersion());
        // adding capture time to the description
        TimeZone utc = TimeZone.getTimeZone("UTC");
        // Capture time is formatted in UTC, while MAPLocalTimeZone records the device zone's
        // display name next to it.
        SimpleDateFormat sdf = new SimpleDateFormat(StorageUtils.captureEXIFDateFormatString);
        sdf.setTimeZone(utc);
        description.put("MAPCaptureTime", sdf.format(new Date(captureProperties.getTimeOfCapture())));
        description.put("MAPLocalTimeZone", TimeZone.getDefault().getDisplayName(Locale.getDefault()));
        // adding camera settings to the description
        description.put("MAPCameraMode", "");
        description.put("MAPAutoFocusMode", "AUTO");
        description.put("MAPAutoFocusDistance", "0.0");
        // Removing these keys first means a description reused from an earlier write cannot keep
        // an old project or organization when none is set now.
        description.remove(MAP_SETTINGS_PROJECT);
        description.remove(MAP_SETTINGS_PROJECT_NAME);
        description.remove(MAP_SETTINGS_ORGANIZATION_KEY);
        description.remove(MAP_SETTINGS_ORGANIZATION_PRIVATE);
        if (captureProperties.getOrganization() != null) {
            // The public organization is stored as an empty key rather than its own key.
            if (captureProperties.getOrganization().getKey().equals(MAPOrganization.PublicBrisaria.getKey())) {
                description.put(MAP_SETTINGS_ORGANIZATION_KEY, "");
            } else {
                description.put(MAP_SETTINGS_ORGANIZATION_KEY, captureProperties.getOrganization().getKey());
            }
            description.put(MAP_SETTINGS_ORGANIZATION_PRIVATE, captureProperties.getOrganization().isPrivate_repository());
        }
        description.put("MAPSequenceUUID", captureProperties.getSequenceUUID());
        String makeString = "unknown";
        String modelString = "unknown";
        if (metadata != null) {
            // Reads the value from the original metadata and trims the padding; this relies on the
            // field found in the output set also being present there.
            modelString = (modelTiffField != null) ? metadata.findEXIFValue(ExifTagConstants.EXIF_TAG_MODEL).getValue().toString().trim() : "unknown";
            makeString = (makeTiffField != null) ? metadata.findEXIFValue(ExifTagConstants.EXIF_TAG_MAKE).getValue().toString().trim() : "unknown";
            description.put("MAPDeviceModel", modelString);
            description.put("MAPDeviceMake", makeString);
        } else {
            description.put("MAPDeviceModel", "unknown");
            description.put("MAPDeviceMake", "unknown");
        }
        description.put("MAPAccelerometerVector", accelerometerDescription);
        description.put("MAPFilename", filename);
        // Serialize only after every entry is in place; later puts would not reach the JSON.
        String descriptionString = gson.toJson(description);
        BrisariaLogger.d(TAG, String.format("EXIF description tag: %s", descriptionString));
        // The array is one byte longer than the UTF-8 or default-charset bytes, leaving a zero
        // terminator: the JSON "{}" gives 3 bytes.
        byte[] bytes = new byte[descriptionString.getBytes().length + 1];
        System.arraycopy(descriptionString.getBytes(), 0, bytes, 0, descriptionString.getBytes().length);
        TiffOutputField descriptionTiffField = new TiffOutputField(ExifTagConstants.EXIF_TAG_IMAGE_DESCRIPTION,
                IMAGE_DESCRIPTION_TAG_INFO.dataTypes[0], bytes.length, bytes);

        // Removing first keeps a single ImageDescription field in the root directory.
        if (exifDirectory.findField(IMAGE_DESCRIPTION_FIELD_TAG) != null) {
            // remove the existing description field before adding the new one
            exifDirectory.removeField(IMAGE_DESCRIPTION_FIELD_TAG);
        }

        exifDirectory.add(descriptionTiffField);

        return writeLossless(file, tiffOutputSet);
    }

    /**
     * Builds an output set from the file's existing EXIF so that rewrites keep its other tags; a
     * file with no readable metadata or no EXIF gets an empty set. Each call reads the file again.
     */
    protected TiffOutputSet getTiffOutputSet(File oldFile) throws ImageWriteException {
        TiffOutputSet tiffOutputSet = null;
        JpegImageMetadata metadata = getJpegImageMetadata(oldFile);
        TiffImageMetadata exif;
        if (metadata != null && (exif = metadata.getExif()) != null) {
            tiffOutputSet = exif.getOutputSet();
        }
        if (tiffOutputSet == null) tiffOutputSet = new TiffOutputSet();
        return tiffOutputSet;
    }

    /**
     * Emits one result per image, with its capture time when a date is known and no location in
     * every case, then completes the stream; used when neither the GPX file nor the images give
     * any point.
     */
    private void emitNullLocationsForSequence(ObservableEmitter<CapturePropertiesAndFile> emitter,
                                              File[] imageFiles){
        for (int j = 0; j < imageFiles.length; j++) {
            File oldFile = imageFiles[j];
            CaptureProperties captureProperties = new CaptureProperties();
            Date imagedate = getDateCreatedFor(oldFile);
            if (imagedate == null) {
                BrisariaLogger.d(TAG, String.format("Image %s has null date", oldFile.getName()));
                emitter.onNext(new CapturePropertiesAndFile(captureProperties, oldFile));
                continue;
            } else {
                captureProperties.setTimeOfCapture(imagedate.getTime());
                BrisariaLogger.d(TAG, String.format("Returning null location for image %s", oldFile.getName()));
                captureProperties.setLocation(null);

                emitter.onNext(new CapturePropertiesAndFile(captureProperties, oldFile));
            }
        }
        emitter.onComplete();
    }

    /**
     * Returns a location built from the file's GPS tags, with its bearing taken from
     * GPSImgDirection when present, or null when there is no EXIF or GPS block. Any exception,
     * including the one raised when metadata is null, is logged and the location built so far, or
     * null, is returned.
     */
    public Location getLocationFor(File file){
        Location loc = null;
        try {
            JpegImageMetadata metadata = getJpegImageMetadata(file);
            TiffImageMetadata exif = metadata.getExif();

            if (exif == null){
                BrisariaLogger.d(TAG, String.format("exif is null for %s", file.getAbsolutePath()));
                return null;
            }
            TiffImageMetadata.GPSInfo gps = exif.getGPS();
            if (gps == null){
                BrisariaLogger.d(TAG, String.format("gps is null for %s", file.getAbsolutePath()));
                return null;
            }
            TiffField gpsDirectionField = exif.findField(GPSTagConstants.GPS_TAG_GPS_IMG_DIRECTION);
            TiffField gpsDirectionRefField = exif.findField(GPSTagConstants.GPS_TAG_GPS_IMG_DIRECTION_REF);
            // These calls apply the N/S and E/W refs, so southern and western positions come back
            // negative.
            double latitude = gps.getLatitudeAsDegreesNorth();
            double longitude = gps.getLongitudeAsDegreesEast();
            loc = LocationFactory.newLocation("EXIF");
            loc.setLatitude(latitude);
            loc.setLongitude(longitude);

            if (gpsDirectionField != null && loc != null){
                Object imgDirValue = gpsDirectionField.getValue();
                // The direction may come back as one rational or an array of them; for an array
                // only the first entry is used, and 12300/100 turns into a bearing of 123.0.
                if (imgDirValue instanceof RationalNumber[]){
                    // Check for bearing
                    RationalNumber[] imgDir = (RationalNumber[]) imgDirValue;
                    loc.setBearing(convertToDegree(String.format("%s/%s", imgDir[0].numerator, imgDir[0].divisor)));
                }

                if (imgDirValue instanceof RationalNumber){
                    // Check for bearing
                    RationalNumber imgDir = (RationalNumber) imgDirValue;
                    loc.setBearing(convertToDegree(String.format("%s/%s", imgDir.numerator, imgDir.divisor)));
                }
            }
        } catch (Exception e) {
            BrisariaLogger.e(TAG, "exif parsing failed on " + file, e);
        }
        return loc;
    }

    /**
     * Returns the capture date of an image, or null. StorageUtils is asked first, with the capture
     * date format in the default zone. Only if that throws does the code look in EXIF, trying
     * DateTimeOriginal, then CreateDate, then ModifyDate, and parsing the first one found with the
     * EXIF layout.
     */
    protected Date getDateCreatedFor(File file) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(StorageUtils.captureDateFormatString);
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            // A null returned here without an exception is passed on as is and skips the EXIF
            // fallback.
            return StorageUtils.getImageCreatedDate(file, simpleDateFormat);
        } catch (Exception e) {
            BrisariaLogger.d(TAG, String.format("parsing image name failure: %s, %s", e.getMessage(), file.getAbsolutePath()));
            try {
                JpegImageMetadata jpegMetadata = getJpegImageMetadata(file);
                TiffField field = jpegMetadata.getExif().findField(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
                if(field == null) {
                    field = jpegMetadata.getExif().findField(ExifTagConstants.EXIF_TAG_CREATE_DATE);
                }
                if(field == null) {
                    field = jpegMetadata.getExif().findField(ExifTagConstants.EXIF_TAG_MODIFY_DATE);
                }

                if(field != null) {
                    String dateStr = field.getValue().toString();
                    // The EXIF string is parsed in the default time zone, matching how
                    // writeDateTimeOriginal formats it.
                    return new SimpleDateFormat(exifDateFormat).parse(dateStr);
                }
            } catch (Exception e1) {
                BrisariaLogger.e(TAG, "parsing image failure: " + file.getAbsolutePath(), e1);
            }

            return null;
        }
    }

    /**
     * Returns a cold Observable: nothing is read until subscription, and each subscriber repeats
     * the whole calculation. Images are emitted in capture-date order, each one once, and the
     * stream then completes.
     */
    public Observable<CapturePropertiesAndFile> calculateLocationForSequence(final MAPSequence sequence) {
        return Observable.create(new ObservableOnSubscribe<CapturePropertiesAndFile>() {
            // The GPX file is looked up when this method is called, not at subscription time.
            final File gpxFile = sequence.getGpxLogger().getTrackFile();
            private final GPXParser mParser = new GPXParser();

            // Pairs sorted images with time-ordered track points. currentPoint only moves forward,
            // so the date sort is what lets one pass serve all images. For each dated image the
            // point is snapped to, interpolated between two points, or replaced by the image's own
            // EXIF location when the image lies outside the track.
            @Override
            public void subscribe(ObservableEmitter<CapturePropertiesAndFile> emitter) {
                // sorting images by their creation dates
                List<File> files = sequence.getImageFiles();
                final File[] imageFiles = new File[files.size()];
                for (int i = 0; i < files.size(); i++) {
                    imageFiles[i] = files.get(i);
                }
                // Images without a date sort last. The comparator reads the dates again on every
                // comparison, so sorting touches each file several times.
                Arrays.sort(imageFiles, new Comparator<File>() {
                    @Override
                    public int compare(File s1, File s2) {
                        Date d1 = getDateCreatedFor(s1);
                        Date d2 = getDateCreatedFor(s2);
                        if (d1 == null || d2 == null) {
                            return d1 == d2 ? 0 : (d1 == null ? 1 : -1);
                        }
                        return d1.compareTo(d2);
                    }
                });

                Integer trackOffset = sequence.getTrackOffset();
                List<TrackPoint> trackPoints = new ArrayList<>();

                if (gpxFile != null) {
                    try (FileInputStream gpxStream = new FileInputStream(gpxFile)) {
                        // Only the first segment of the first track is used; a file without one
                        // throws and is handled as a parse failure.
                        trackPoints = mParser.parse(gpxStream).getTracks().get(0)
                                .getTrackSegments().get(0).getTrackPoints();
                    } catch (Exception e) {
                        BrisariaLogger.e(TAG, String.format("GPX parsing error"), e);
                        // After a parse failure the raw GPX text is logged line by line, and the
                        // track stays empty.
                        try (BufferedReader br = new BufferedReader(new FileReader(sequence.getGpxLogger().getTrackFile()))) {
                            String line;
                            while ((line = br.readLine()) != null) {
                                BrisariaLogger.d(TAG, line);
                            }
                        }catch (Exception e2){
                            BrisariaLogger.e(TAG, String.format("error"), e2);
                        }
                    }
                }

                // With no GPX points, the images' own GPS tags become a substitute track with
                // elevation 0 and the image dates as times. These points follow the unsorted file
                // list.
                if (0 == trackPoints.size()) {
                    BrisariaLogger.d(TAG, "no gpx track, trying to use the images");
                    // adding existing images tag locations
                    List<File> imageFiles2 = sequence.getImageFiles();
                    for (File img : imageFiles2) {
                        Location loc = getLocationFor(img);
                        if(loc != null) {
                            TrackPoint tp = (TrackPoint) new TrackPoint.Builder()
                                    .setLatitude(loc.getLatitude())
                                    .setLongitude(loc.getLongitude())
                                    .setElevation(0.)
                                    .setTime(new DateTime(getDateCreatedFor(img)))
                                    .build();
                            trackPoints.add(tp);
                        }
                    }
                    if (0 == trackPoints.size()) {
                        emitNullLocationsForSequence(emitter, imageFiles);
                        return;
                    }
                }

                trackPoints = removeDuplicateTrackpoints(trackPoints);
                if (trackPoints.size() < 1) {
                    // no track points in file, skip
                    BrisariaLogger.d(TAG, "no trackpoints");
                    emitter.onComplete();
                    return;
                }
                // currentPoint starts at the earliest point and keeps its position from one image
                // to the next.
                TrackPoint currentPoint = trackPoints.get(0);
                String appVersion = sequence.getGpxLogger().getVersion();
                String appName = sequence.getGpxLogger().getAppName();
                // counts only the images with a known date
                int imageIndex = 0;
                for (int j = 0; j < imageFiles.length; j++) {
                    File oldFile = imageFiles[j];
                    // A disposed subscriber stops the loop, but onComplete is still called before
                    // returning.
                    if (emitter.isDisposed()) {
                        emitter.onComplete();
                        return;
                    }
                    CaptureProperties captureProperties = new CaptureProperties();
                    captureProperties.setAppName(appName);
                    captureProperties.setAppVersion(appVersion);
                    Date imagedate = getDateCreatedFor(oldFile);
                    // Undated images are emitted with no location and do not move currentPoint.
                    if (imagedate == null) {
                        BrisariaLogger.d(TAG, String.format("Image %s has null date", oldFile.getName()));
                        emitter.onNext(new CapturePropertiesAndFile(captureProperties, oldFile));
                        continue;
                    }
                    DateTime imageTime = new DateTime(imagedate.getTime());
                    captureProperties.setTimeOfCapture(imageTime.getMillis());

                    BrisariaLogger.d(TAG, String.format("image %s of %s, %s, time %s", imageIndex++, imageFiles.length, oldFile.getName(), imageTime));
                    // Find the bounding TrackPoint for this file
                    while (trackPoints.indexOf(currentPoint) < trackPoints.size()
                            ) {
                        DateTime time = currentPoint.getTime();
                        // An image more than 1000 ms earlier than the current point lies before
                        // the track, so its own EXIF location is used. This can only happen at the
                        // first point, since later points are reached only by images at or after
                        // them.
                        if (imageTime.plus(OUTSIDE_TOLERANCE_MILLIS).isBefore(time)) {
                            // image is already before this trackpoint
                            BrisariaLogger.d(TAG, String.format("Image %s time %s is before the trackpoint time %s, trying location from EXIF", oldFile.getName(), imageTime, time));
                            captureProperties.setLocation(getLocationFor(oldFile));
                            emitter.onNext(new CapturePropertiesAndFile(captureProperties, oldFile));
                            break;
                        } else if (trackPoints.size() == 1 && !imageTime.isEqual(time)) {
                            // the only trackpoint doesn't match the image time
                            BrisariaLogger.d(TAG, String.format("Image %s time %s is not matching the only trackpoint %s ", oldFile.getName(), imageTime, time));
                            emitter.onNext(new CapturePropertiesAndFile(captureProperties, oldFile));
                            break;
                        } else if (imageTime.isEqual(time) || imageTime.isBefore(time)) {
                            BrisariaLogger.d(TAG, String.format("Image %s time %s is matching trackpoint %s ", oldFile.getName(), imageTime, time));
                            getLocationFromWaypoint(trackOffset, trackPoints, currentPoint, captureProperties);
                            readBearingFromExifIfNeeded(trackOffset, oldFile, captureProperties);
                            emitter.onNext(new CapturePropertiesAndFile(captureProperties, oldFile));
                            break;
                        } else {
                            // now checks in a loop if the next time is still before image time and it will iterate
                            // through all trackpoints until it matches the imageTime
                            while (time.isBefore(imageTime)
                                    && trackPoints.size() > trackPoints.indexOf(currentPoint) + 1
                                    && (trackPoints.get(trackPoints.indexOf(currentPoint) + 1)
                                    .getTime().isBefore(imageTime)
                                    || trackPoints.get(trackPoints.indexOf(currentPoint) + 1)
                                    .getTime().isEqual(imageTime))) {
                                // find the previous waypoint
                                currentPoint = trackPoints.get(trackPoints.indexOf(currentPoint) + 1);
                                time = currentPoint.getTime();
                            }
                        }
                        // Past the last point by more than 1000 ms, the image is outside the track
                        // and keeps its own EXIF location.
                        if (time.isBefore(imageTime.minus(OUTSIDE_TOLERANCE_MILLIS))
                                && trackPoints.indexOf(currentPoint) + 1 >= trackPoints.size()) {
                            BrisariaLogger.d(TAG, String.format("Image %s time %s is after current trackpoint %s and no more trackpoints available.", oldFile.getName(), imageTime, time));
                            captureProperties.setLocation(getLocationFor(oldFile));
                            readBearingFromExifIfNeeded(trackOffset, oldFile, captureProperties);
                            emitter.onNext(new CapturePropertiesAndFile(captureProperties, oldFile));
                            break;
                        } else if (!time.isBefore(imageTime.minus(OUTSIDE_TOLERANCE_MILLIS))
                                && trackPoints.indexOf(currentPoint) + 1 >= trackPoints.size()) {
                            getLocationFromWaypoint(trackOffset, trackPoints, currentPoint, captureProperties);
                            readBearingFromExifIfNeeded(trackOffset, oldFile, captureProperties);
                            emitter.onNext(new CapturePropertiesAndFile(captureProperties, oldFile));
                            break;
                        }
                        // A next point always exists here, since both branches above stop the loop
                        // when the current point is last.
                        TrackPoint nextPoint = trackPoints.get(trackPoints.indexOf(currentPoint) + 1);
                        // The inner loop guarantees the next point is after the image, so this
                        // holds whenever the current point is strictly before it. If the current
                        // point equals the image time, the loop repeats and the equality branch
                        // snaps to it.
                        if (time.isBefore(imageTime) && trackPoints.size() >= trackPoints.indexOf(currentPoint) + 1
                                && nextPoint.getTime().isAfter(imageTime)) {
                            // Do interpolate between two waypoints
                            Location loc = LocationFactory.newLocation("gpx2");
                            long time1Ms = time.getMillis();
                            long time2Ms = nextPoint.getTime().getMillis();
                            // The ratio lies strictly between 0 and 1, and the two times differ,
                            // so there is no division by zero. Points at lat 10 (0 s) and lat 20
                            // (10 s) with an image at 4 s give ratio 0.4 and lat 14.
                            double timeRatio = (double) (imageTime.getMillis() - time1Ms) / (time2Ms - time1Ms);
                            loc.setLatitude(currentPoint.getLatitude()
                                    + (nextPoint.getLatitude() - currentPoint.getLatitude())
                                    * timeRatio);
                            loc.setLongitude(currentPoint.getLongitude()
                                    + (nextPoint.getLongitude() - currentPoint.getLongitude())
                                    * timeRatio);
                            loc.setAltitude(currentPoint.getElevation()
                                    + (nextPoint.getElevation() - currentPoint.getElevation())
                                    * timeRatio);
                            // Without an offset the interpolated location carries no computed
                            // bearing; readBearingFromExifIfNeeded then sets it from EXIF.
                            if (trackOffset != null) {
                                Location nextLoc = LocationFactory.newLocation("gpx");
                                nextLoc.setLatitude(nextPoint.getLatitude());
                                nextLoc.setLongitude(nextPoint.getLongitude());
                                loc.setBearing(bearing(loc, nextLoc, trackOffset));
                            }
                            captureProperties.setLocation(loc);
                            // Azimuth and heading are copied before readBearingFromExifIfNeeded,
                            // so a bearing it sets later reaches only the location.
                            captureProperties.setAzimuth(loc.getBearing());
                            captureProperties.setTrueHeading(loc.getBearing());
                            readBearingFromExifIfNeeded(trackOffset, oldFile, captureProperties);
                            emitter.onNext(new CapturePropertiesAndFile(captureProperties, oldFile));
                            break;
                        }
                    }
                }
                emitter.onComplete();
            }

            // Applies only when the sequence has no track offset. It then replaces the location's
            // bearing with the GPSImgDirection stored in the image, or 0 when the image has none.
            private void readBearingFromExifIfNeeded(Integer trackOffset, File oldFile, CaptureProperties captureProperties){
                if (trackOffset == null) {
                    // first get the bearing we need to append
                    float bearingToAppend = 0;
                    Location exifLoc = getLocationFor(oldFile);
                    if (exifLoc != null) {
                        bearingToAppend = exifLoc.getBearing();
                    }
                    Location loc = captureProperties.getLocation();
                    if(loc != null) {
                        loc.setBearing(bearingToAppend);
                    }
                }
            }
        });
    }

    /**
     * Pairs an image file with the capture properties computed for it; this is the element type of
     * the Observable from calculateLocationForSequence.
     */
    public static class CapturePropertiesAndFile {

        private final CaptureProperties captureProperties;
        private final File image;

        public CapturePropertiesAndFile(CaptureProperties captureProperties, File image) {
            this.captureProperties = captureProperties;
            this.image = image;
        }

        public CaptureProperties getCaptureProperties() {
            return captureProperties;
        }

        public File getImage() {
            return image;
        }
    }
}
