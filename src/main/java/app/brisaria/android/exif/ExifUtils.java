/*
 * Reads and writes JPEG EXIF metadata for captured images, mostly through Sanselan, with Android's
 * ExifInterface as a second path. Each write method follows the same steps. It builds a
 * TiffOutputSet from the file's existing EXIF, or an empty set. It then adds or replaces tags such
 * as GPS direction, DateTimeOriginal, GPS position and a JSON object in ImageDescription. Finally
 * writeLossless returns new JPEG bytes without touching the file. The read methods pull the
 * organization, the location with its bearing and the creation date back out, while the two
 * updateEXIFLocationTags methods rewrite the file on disk. Two things are shared: the static
 * useLossy flag, and the UserComment rewrite that getJpegImageMetadata may perform on API 24 and
 * up, which means even a read can change the image.
 */
package app.brisaria.android.exif;

import android.location.Location;
import android.media.ExifInterface;
import android.os.Build;

import app.brisaria.android.StorageUtils;
import app.brisaria.android.activity.BrisariaApplication;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.activity.SanselanFixes;
import app.brisaria.android.activity.Utils;
import app.brisaria.android.capture.Capture;
import app.brisaria.android.capture.CaptureProperties;
import app.brisaria.android.capture.CaptureSettings;
import app.brisaria.android.location.LocationFactory;
import app.brisaria.android.model.Organization;

import com.google.gson.Gson;

import io.reactivex.ObservableEmitter;
import io.ticofab.androidgpxparser.parser.domain.TrackPoint;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.RationalNumber;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.GPSTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.constants.TiffDirectoryConstants;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.fieldtypes.FieldType;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.json.JSONException;

public class ExifUtils {

    private static final String TAG = ExifUtils.class.getCanonicalName();

    /**
     * Written into the UserComment tag by fallbackUpdateEXIFUserCommentTAG, replacing whatever
     * value made Sanselan fail to read the file.
     */
    public static final String BRISARIA_USER_COMMENT_FALLBACK_TAG_VALUE = "Brisaria android app image";

    private static final long OUTSIDE_TOLERANCE_MILLIS = 1000L;

    /**
     * Shared parser used by addCaptureProperties to read and write the ImageDescription JSON;
     * getOrganizationFor builds its own instance instead.
     */
    private static Gson gson = new Gson();
    /**
     * Process-wide switch read by writeLossless. It starts false and is set true the first time a
     * lossless rewrite fails. Nothing shown resets it, so every later write in the process goes
     * straight to lossy mode.
     */
    private static boolean useLossy = false;

    private static boolean userCommentFallbackCount = false;

    /**
     * EXIF date layout of 19 characters. It is used both to write DateTimeOriginal and to parse
     * the date tags back in getDateCreatedFor. Neither use sets a time zone, so both rely on the
     * device default.
     */
    private static String exifDateFormat = "yyyy:MM:dd HH:mm:ss";

    /**
     * Tag 270 declared as ASCII with count 1. addCaptureProperties takes its first data type as
     * the field type of the JSON description it writes, and getOrganizationFor uses it to look
     * that value up.
     */
    public static final TagInfo.Text IMAGE_DESCRIPTION_TAG_INFO = new TagInfo.Text(
            "ImageDescription", 270, ExifTagConstants.FIELD_TYPE_DESCRIPTION_ASCII,
            1, ExifTagConstants.EXIF_DIRECTORY_EXIF_IFD);

    /**
     * The same tag number as a plain int, for the findField and removeField overloads that take a
     * number.
     */
    public static final int IMAGE_DESCRIPTION_FIELD_TAG = 270;

    /**
     * JSON keys inside the ImageDescription object. addCaptureProperties deletes all four before
     * writing, so project keys and stale organization keys never survive a rewrite.
     * getOrganizationFor reads the last two back.
     */
    public static final String MAP_SETTINGS_PROJECT = "MAPSettingsProject";
    public static final String MAP_SETTINGS_PROJECT_NAME = "MAPSettingsProjectName";
    public static final String MAP_SETTINGS_ORGANIZATION_KEY = "MAPOrganizationKey";
    public static final String MAP_SETTINGS_ORGANIZATION_PRIVATE = "MAPPrivate";

    /**
     * Reads MAPOrganizationKey and MAPPrivate from the JSON in ImageDescription. Any failure falls
     * back to PublicBrisaria: no metadata, no field, bad JSON, or a value of the wrong type. If
     * MAPPrivate is missing, null is passed on as isPrivate.
     */
    public static Organization getOrganizationFor(final File image){
        try {
            JpegImageMetadata metadata = getJpegImageMetadata(image);
            // If the metadata is null or the tag is absent, this dereference throws and the catch
            // below returns PublicBrisaria.
            TiffField descriptionField = metadata.findEXIFValue(ExifUtils.IMAGE_DESCRIPTION_TAG_INFO);
            Gson gson = new Gson();
            // Gson turns a JSON object into a map whose strings stay String and whose booleans
            // become Boolean, which is what the casts below expect. The empty key written for the
            // public organization still passes the null check and is handed to the lookup.
            Map descriptionMap = gson.fromJson(descriptionField.getStringValue(), Map.class);
            Object organizationKeyValue = descriptionMap.get(ExifUtils.MAP_SETTINGS_ORGANIZATION_KEY);
            Object isPrivateValue = descriptionMap.get(ExifUtils.MAP_SETTINGS_ORGANIZATION_PRIVATE);
            if (organizationKeyValue != null) {
                String organizationKey = (String) organizationKeyValue;
                Boolean isPrivate = (Boolean) isPrivateValue;
                return Utils.getOrganizationByKeyAndType(BrisariaApplication.getAppContext(), organizationKey, isPrivate);
            }
        } catch(Exception e) {}

        return Organization.PublicBrisaria;
    }

    /**
     * Tries Sanselan first and catches any exception. Below API 24 a failure yields null, so
     * callers must handle null. From API 24 the file's UserComment is overwritten on disk and the
     * read is retried once. An error in that retry, or in opening ExifInterface, propagates to the
     * caller.
     */
    public static JpegImageMetadata getJpegImageMetadata(File imageFile) throws ImageReadException, IOException {
        JpegImageMetadata returnJpegImageMetadata = null;
        try {
            returnJpegImageMetadata = (JpegImageMetadata) Sanselan.getMetadata(imageFile);
        } catch (Exception e) {
            // if first loading of the EXIF metadata for file fails update EXIF UserComment TAG and try again (for API >= 24)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ExifInterface exifInterface = new ExifInterface(imageFile.getAbsolutePath());
                returnJpegImageMetadata = getJpegImageMetadataCommentTAGFallback(imageFile,exifInterface);
            }
        }

        return returnJpegImageMetadata;
    }


    /**
     * Changes the file before reading it: the UserComment rewrite stays even if the second
     * Sanselan read then fails. A failure to save that rewrite is only logged, so the read is then
     * attempted on the unchanged file.
     */
    public static JpegImageMetadata getJpegImageMetadataCommentTAGFallback(File imageFile,ExifInterface exifInterface) throws IOException, ImageReadException {
        fallbackUpdateEXIFUserCommentTAG(imageFile,exifInterface);
        return (JpegImageMetadata) Sanselan.getMetadata(imageFile);
    }

    /**
     * Read-only variant: it never touches the file, and it logs any error and returns null instead
     * of throwing.
     */
    public static JpegImageMetadata getJpegImageMetadataNoFallback(File imageFile) throws ImageReadException, IOException {
        JpegImageMetadata returnJpegImageMetadata = null;
        try {
            returnJpegImageMetadata = (JpegImageMetadata) Sanselan.getMetadata(imageFile);
        } catch (Exception e) {
            BrisariaLogger.d(TAG,"Read metadata with sanselan error: " + e.getMessage());
        }
        return returnJpegImageMetadata;
    }

    /**
     * Returns the rewritten JPEG as bytes and leaves pictureFile itself unchanged; writing the
     * bytes out is up to the caller.
     */
    public static byte[] addDirectionTag(File pictureFile, final Integer azimuth) throws ImageReadException, IOException, ImageWriteException, JSONException {
        TiffOutputSet outputSet = getTiffOutputSet(pictureFile);

        writeDirectionTag(azimuth, outputSet);

        return writeLossless(pictureFile, outputSet);
    }

    /**
     * The date is formatted in the device default time zone. It is stored as type ASCII holding
     * the string's bytes plus a trailing zero: 20 for this layout.
     */
    public static byte[] writeDateTimeOriginal(File pictureFile, long datetime) throws ImageReadException, IOException, ImageWriteException, JSONException {
        // Starts from the file's existing EXIF so other tags are kept, then drops any old
        // DateTimeOriginal before the new one is added.
        TiffOutputSet outputSet = getTiffOutputSet(pictureFile);
        outputSet.removeField(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);

        SimpleDateFormat format = new SimpleDateFormat(ExifUtils.exifDateFormat, Locale.US);
        String dateString = format.format(new Date(datetime));
        BrisariaLogger.d(TAG, String.format("writing EXIF datetime original '%s'", dateString));
        byte[] dateValue = (dateString + "\0").getBytes();
        TiffOutputField dtoField = new TiffOutputField(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, FieldType.FIELD_TYPE_ASCII, dateValue.length, dateValue);
        outputSet.removeField(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
        // The field goes into the EXIF sub-directory, which is created if the file had none.
        TiffOutputDirectory exifDirectory = outputSet.getOrCreateExifDirectory();
        exifDirectory.add(dtoField);

        return writeLossless(pictureFile, outputSet);
    }

    /**
     * Replaces GPSImgDirection with one RATIONAL of azimuth*100 over 100; for example, an azimuth
     * of 90 becomes 9000/100. The other GPS fields are left as they were.
     */
    public static void writeDirectionTag(final Integer azimuth, TiffOutputSet outputSet) throws ImageWriteException {
        final TiffOutputDirectory gpsDirectory = outputSet.getOrCreateGPSDirectory();
        // The rational's parts must be stored in the output set's own TIFF byte order, or readers
        // would see the numerator and denominator bytes swapped.
        final ByteOrder byteOrder = outputSet.byteOrder == TiffConstants.BYTE_ORDER_BIG_ENDIAN ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        // Eight bytes hold a four-byte numerator followed by a four-byte denominator. The buffer's
        // own byte order does not matter, because whole byte arrays are put in as they are.
        final ByteBuffer byteBuffer = ByteBuffer.allocate(4 * 2);
        byteBuffer.put(ExifUtils.intToUnsignedByteArray(azimuth * 100, byteOrder));
        byteBuffer.put(ExifUtils.intToUnsignedByteArray(100, byteOrder));
        byteBuffer.flip();
        final byte[] data = new byte[8];
        byteBuffer.get(data);
        // The field is removed both from the GPS directory and from the whole set, so no earlier
        // direction field stays beside the new one.
        gpsDirectory.removeField(TiffConstants.GPS_TAG_GPS_IMG_DIRECTION);
        outputSet.removeField(TiffConstants.GPS_TAG_GPS_IMG_DIRECTION);
        gpsDirectory.add(new TiffOutputField(GPSTagConstants.GPS_TAG_GPS_IMG_DIRECTION, TiffFieldTypeConstants.FIELD_TYPE_RATIONAL, 1, data));
    }

    /**
     * Builds the JSON object stored in ImageDescription and also writes the GPS direction and,
     * when known, the GPS position. Any existing description JSON is parsed and merged, so keys
     * not set here survive; empty or unparseable text is replaced. Returns the new JPEG bytes; the
     * file is not written.
     */
    public static byte[] addCaptureProperties(File pictureFile, final CaptureProperties captureProperties, String fileName) throws ImageReadException, IOException, ImageWriteException, JSONException {
        TiffOutputSet outputSet = getTiffOutputSet(pictureFile);
        TiffOutputDirectory tiffOutputDirectory = outputSet.getOrCreateRootDirectory();
        JpegImageMetadata jpegMetadata = getJpegImageMetadata(pictureFile);
        // Make and model are looked up in the output set's root directory only to learn whether
        // they exist; their values are read from jpegMetadata further down.
        TiffOutputField modelField = tiffOutputDirectory.findField(ExifTagConstants.EXIF_TAG_MODEL);
        TiffOutputField makeField = tiffOutputDirectory.findField(ExifTagConstants.EXIF_TAG_MAKE);

        // The cast drops the fraction, so 123.9 degrees is written as 123 in the GPS tag, while
        // the JSON heading below keeps the full double.
        int azimuth = (int)(captureProperties.getAzimuth());
        ExifUtils.writeDirectionTag(azimuth, outputSet);

        TiffField descriptionField = null;
        if (jpegMetadata != null) {
            descriptionField = jpegMetadata.findEXIFValue(ExifTagConstants.EXIF_TAG_IMAGE_DESCRIPTION);
        }
        Map descriptionMap = null;
        if (descriptionField != null) {
            String description = descriptionField.getStringValue();
            if (description != null && !description.isEmpty()) {
                try {
                    descriptionMap = gson.fromJson(description, Map.class);
                } catch (Exception e) {
                    BrisariaLogger.d(TAG, String.format("couldn't parse EXIF_TAG_IMAGE_DESCRIPTION description [%s], overwriting.", description));
                }
            }
        }

        if (descriptionMap == null) {
            descriptionMap = new HashMap();
        }

        final double dAzimuth = captureProperties.getAzimuth();
        final Map<String,String> accelerometerVector =  new HashMap<String,String>();
        Location l = captureProperties.getLocation();
        // Latitude, longitude, altitude and accuracy go into the JSON as strings built by
        // concatenation. The GPS position tags are set through SanselanFixes, and only when a
        // location is present.
        if (l != null) {
            descriptionMap.put("MAPLatitude", "" + l.getLatitude());
            descriptionMap.put("MAPLongitude", "" + l.getLongitude());
            descriptionMap.put("MAPAltitude", "" + l.getAltitude());
            descriptionMap.put("MAPGPSAccuracyMeters", "" + l.getAccuracy());
            SanselanFixes.setGPSInDegrees(outputSet,l.getLongitude(),l.getLatitude());
        }
        final Map compassHeading =  new HashMap();
        compassHeading.put("MagneticHeading",dAzimuth);
        compassHeading.put("TrueHeading",captureProperties.getTrueHeading());
        descriptionMap.put("MAPCompassHeading",compassHeading);
        descriptionMap.put("MAPSettingsUserKey",captureProperties.getUserkey());
        descriptionMap.put("MAPSettingsUploadHash",captureProperties.getUploadHash());
        // A new random UUID is made on each call, so rewriting the same image gives it a new photo
        // id.
        descriptionMap.put("MAPPhotoUUID", "" + UUID.randomUUID());

        if(captureProperties.getCameraUUID() != null){
            descriptionMap.put("MAPCameraUUID", captureProperties.getCameraUUID());
        }
        if(captureProperties.getAppName() != null){
            descriptionMap.put("MAPAppNameString", captureProperties.getAppName());
        }
        if(captureProperties.getAppVersion() != null){
            descriptionMap.put("MAPVersionString", captureProperties.getAppVersion());
        }

        //Capture time in UTC
        TimeZone utc = TimeZone.getTimeZone("UTC");
        // Formats the capture instant in UTC using the layout from Capture; the local offset is
        // recorded separately as MAPLocalTimeZone.
        SimpleDateFormat sdf = new SimpleDateFormat(Capture.captureEXIFDateFormatString);
        sdf.setTimeZone(utc);
        Date d = new Date(captureProperties.getTimeOfCapture());
        descriptionMap.put("MAPCaptureTime", sdf.format(d));

        //Capture time in local TimeZone
        final Calendar cal = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
        cal.setTime(d);
        Date localCapture = cal.getTime();
        // Pattern "Z" gives the default zone's offset at that instant, such as +0200 or -0500, so
        // daylight saving is taken into account. The Calendar round trip does not change the
        // instant.
        String tz = new SimpleDateFormat("Z").format(localCapture);
        descriptionMap.put("MAPLocalTimeZone", tz);

        if(captureProperties.getMode() != null){
            descriptionMap.put("MAPCameraMode", captureProperties.getMode().value);
        }

        CaptureSettings captureSettings = captureProperties.getCaptureSettings();

        // captureSettings must not be null here. A negative focus distance means none is recorded,
        // and the key is then left out.
        descriptionMap.put("MAPAutoFocusMode",captureSettings.getAFMode());
        if(captureSettings.getFocusDistance()>=0) {
            descriptionMap.put("MAPAutoFocusDistance", captureSettings.getFocusDistance());
        }

        //Remove old TiffFields
        descriptionMap.remove(MAP_SETTINGS_PROJECT);
        descriptionMap.remove(MAP_SETTINGS_PROJECT_NAME);
        descriptionMap.remove(MAP_SETTINGS_ORGANIZATION_KEY);
        descriptionMap.remove(MAP_SETTINGS_ORGANIZATION_PRIVATE);

        // The public organization is written with an empty key, while any other organization keeps
        // its own key; MAPPrivate is written in both cases. Without an organization, both keys
        // stay removed.
        if(captureProperties.getOrganization() != null) {
            if (captureProperties.getOrganization().getKey().equals(Organization.PublicBrisaria.getKey())) {
                descriptionMap.put(MAP_SETTINGS_ORGANIZATION_KEY, "");
            } else {
                descriptionMap.put(MAP_SETTINGS_ORGANIZATION_KEY, captureProperties.getOrganization().getKey());
            }

            descriptionMap.put(MAP_SETTINGS_ORGANIZATION_PRIVATE, captureProperties.getOrganization().isPrivate_repository());
        }

        descriptionMap.put("MAPSequenceUUID", captureProperties.getSequenceUUID());
        if(jpegMetadata != null) {
            // Falls back to "unknown" when the root directory lacks the tag; the value read from
            // the metadata is trimmed of surrounding whitespace.
            descriptionMap.put("MAPDeviceModel", (modelField != null) ? jpegMetadata.findEXIFValue(ExifTagConstants.EXIF_TAG_MODEL).getValue().toString().trim() : "unknown");
            descriptionMap.put("MAPDeviceMake", (makeField != null) ? jpegMetadata.findEXIFValue(ExifTagConstants.EXIF_TAG_MAKE).getValue().toString().trim() : "unknown");
        }
        else
        {
            descriptionMap.put("MAPDeviceModel", "unknown");
            descriptionMap.put("MAPDeviceMake", "unknown");
        }

        // The accelerometer vector is created empty and never filled, so the key is always present
        // with {} as its value.
        descriptionMap.put("MAPAccelerometerVector", accelerometerVector);
        descriptionMap.put("MAPFilename", fileName);

        String descriptionValue = gson.toJson(descriptionMap);

        BrisariaLogger.d(TAG, String.format("EXIF description tag: %s", descriptionValue));

        // add nullbyte delimiter
        final int descriptionValueAsCstringLength = descriptionValue.getBytes().length + 1;
        // The byte count uses the platform default charset. A new array is zero-filled, so the
        // extra last byte is the terminator: a two-character JSON "{}" becomes 3 bytes with a
        // count of 3.
        byte[] descriptionValueAsCstring = new byte[descriptionValueAsCstringLength];
        System.arraycopy(descriptionValue.getBytes(), 0, descriptionValueAsCstring, 0, descriptionValue.getBytes().length);

        TiffOutputField outputField = new TiffOutputField(
                ExifTagConstants.EXIF_TAG_IMAGE_DESCRIPTION,
                IMAGE_DESCRIPTION_TAG_INFO.dataTypes[0],
                descriptionValueAsCstringLength,
                descriptionValueAsCstring);

        // Simple overwrite here once a description TiffField is set.
        if (tiffOutputDirectory.findField(IMAGE_DESCRIPTION_FIELD_TAG) != null) {
            // Removing first keeps a single ImageDescription field in the root directory.
            tiffOutputDirectory.removeField(IMAGE_DESCRIPTION_FIELD_TAG);
        }
        tiffOutputDirectory.add(outputField);

        return writeLossless(pictureFile, outputSet);
    }

    /**
     * Never returns null. If the metadata cannot be read or has no EXIF, an empty TiffOutputSet is
     * returned, and the later write then holds only the new tags. Read errors are printed rather
     * than thrown, but reading may still rewrite UserComment through getJpegImageMetadata.
     */
    public static TiffOutputSet getTiffOutputSet(File pictureFile) throws ImageWriteException {
        JpegImageMetadata jpegMetadata = null;
        try {
            jpegMetadata = getJpegImageMetadata(pictureFile);
        } catch (ImageReadException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        TiffOutputSet outputSet = null;
        if (jpegMetadata != null) {
            TiffImageMetadata exif = jpegMetadata.getExif();

            if (null != exif) {
                outputSet = exif.getOutputSet();
            }
        }
        if (null == outputSet) {
            outputSet = new TiffOutputSet();
        }
        return outputSet;
    }

    /**
     * Produces the whole new JPEG in memory and never writes pictureFile. Lossless mode keeps the
     * image data and patches the EXIF in place. If the new EXIF does not fit or the file cannot be
     * parsed, the method falls back to the lossy EXIF rewrite.
     */
    public static byte[] writeLossless(File pictureFile, TiffOutputSet outputSet) throws ImageReadException, IOException, ImageWriteException {

        BrisariaLogger.d(TAG, String.format("writeLossless: pictureData = %s", pictureFile.getTotalSpace()));

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        long start = System.currentTimeMillis();
        // try lossless writing first
        byte[] writeData = null;
        if (!useLossy) {
            try {
                new ExifRewriter().updateExifMetadataLossless(pictureFile, bos, outputSet);
                bos.close();
                writeData = bos.toByteArray();
            } catch (ExifRewriter.ExifOverflowException|ImageReadException e) {
                BrisariaLogger.d(TAG, "Exception updating exif lossless: " + e);
                // A fresh stream, so any bytes the failed lossless attempt wrote do not end up in
                // front of the lossy output.
                bos = new ByteArrayOutputStream();
            }
        }

        String mode;
        if (useLossy || writeData == null) {
            // Errors from the lossy write are not caught and reach the caller.
            BrisariaLogger.d(TAG, "writing lossy ...");
            mode = "lossy";
            // lossless failed, try with lossy
            new ExifRewriter().updateExifMetadataLossy(pictureFile, bos, outputSet);
            bos.close();
            writeData = bos.toByteArray();
            // After one failure the flag stays set, so later images skip the lossless attempt
            // entirely.
            if (!useLossy) {
                // use lossy for remainder of upload
                useLossy = true;
            }
        } else {
            mode = "lossless";
            bos.close();
        }
        BrisariaLogger.d(TAG, "Updating EXIF data, " + mode + ", took " + (System.currentTimeMillis() - start) + " ms. Size " + writeData.length);

        return writeData;
    }

    /**
     * Converts an unsigned int value to four bytes in the given byte order.
     *
     * @param unsignedInt
     * @param byteOrder
     * @return
     */
    public static byte[] intToUnsignedByteArray(long unsignedInt, ByteOrder byteOrder) {
        // Only the low 32 bits are used. If the requested order matches the device's native order,
        // the least significant byte goes first; otherwise the most significant does. On a
        // little-endian device, 9000 (0x2328) gives 0x28 0x23 0x00 0x00 for little-endian and 0x00
        // 0x00 0x23 0x28 for big-endian.
        final Long source = unsignedInt;
        final byte[] data = new byte[4];
        if (byteOrder.equals(ByteOrder.nativeOrder())) {
            data[3] = (byte) ((source & 0xFF000000L) >> 24);
            data[2] = (byte) ((source & 0x00FF0000L) >> 16);
            data[1] = (byte) ((source & 0x0000FF00L) >> 8);
            data[0] = (byte) ((source & 0x000000FFL) >> 0);
        } else {
            data[0] = (byte) ((source & 0xFF000000L) >> 24);
            data[1] = (byte) ((source & 0x00FF0000L) >> 16);
            data[2] = (byte) ((source & 0x0000FF00L) >> 8);
            data[3] = (byte) ((source & 0x000000FFL) >> 0);
        }
        return data;
    }

    /**
     * Returns null when there is no EXIF or no GPS block. Any exception is logged and whatever was
     * built so far is returned. That is null unless the failure came after latitude and longitude
     * were set.
     */
    public static Location getLocationFor(final File imageFile) {
        Location f = null;
        try {
            JpegImageMetadata jpegMetadata = getJpegImageMetadata(imageFile);

            TiffImageMetadata exif = jpegMetadata.getExif();
            if (null == exif) {
                BrisariaLogger.d(TAG, String.format("exif is null for %s", imageFile.getAbsolutePath()));
                return null;
            }
            TiffImageMetadata.GPSInfo gpsInfo = exif.getGPS();
            if (gpsInfo == null) {
                BrisariaLogger.d(TAG, String.format("gps is null for %s", imageFile.getAbsolutePath()));
                return null;
            }
            final TiffField bearingValue = exif.findField(GPSTagConstants.GPS_TAG_GPS_IMG_DIRECTION);
            exif.findField(GPSTagConstants.GPS_TAG_GPS_IMG_DIRECTION_REF);
            // Sanselan applies the N/S and E/W references, so southern and western coordinates
            // come back negative.
            final double latitudeAsDegreesNorth = gpsInfo.getLatitudeAsDegreesNorth();
            final double longitudeAsDegreesEast = gpsInfo.getLongitudeAsDegreesEast();
            f = LocationFactory.newLocation("EXIF");
            f.setLatitude(latitudeAsDegreesNorth);
            f.setLongitude(longitudeAsDegreesEast);
            if (bearingValue != null && f != null) {
                final Object bearingVal = bearingValue.getValue();
                // The direction may come back as a single rational or as an array, of which only
                // the first element is used. Either way it is reformatted as "num/den" and
                // convertToDegree divides it out, so 9000/100 gives a bearing of 90.
                if( bearingVal instanceof RationalNumber[]){
                    RationalNumber[] bearingArray = (RationalNumber[])bearingVal;
                    f.setBearing(convertToDegree(String.format("%s/%s", bearingArray[0].numerator, bearingArray[0].divisor)));
                }
                if( bearingVal instanceof RationalNumber){
                    RationalNumber bearingNumber = (RationalNumber)bearingVal;
                    f.setBearing(convertToDegree(String.format("%s/%s", bearingNumber.numerator, bearingNumber.divisor)));
                }
            }
        } catch (Exception e) {
            BrisariaLogger.e(TAG, "exif parsing failed on " + imageFile, e);
        }
        return f;
    }

    /**
     * Tries the file name first, parsed with Capture's date layout in the default time zone. Only
     * if that throws are the EXIF dates tried, in the order DateTimeOriginal, CreateDate,
     * ModifyDate. Returns null when none is found or parsing fails.
     */
    public static Date getDateCreatedFor(final File imageFile) {
        try
        {
            final SimpleDateFormat sdf = new SimpleDateFormat(Capture.captureDateFormatString);
            sdf.setTimeZone(TimeZone.getDefault());
            return StorageUtils.getImageCreatedDate(imageFile, sdf);
        }
        catch (Exception e) {
            // check EXIF -- not sure when tags might differ.
            BrisariaLogger.d(TAG, String.format("parsing image name failure: %s, %s", e.getMessage(), imageFile.getAbsolutePath()));

            try {

                JpegImageMetadata jpegMetadata = getJpegImageMetadata(imageFile);
                TiffField field = jpegMetadata.getExif().findField(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
                if (field == null) {
                    field = jpegMetadata.getExif().findField(ExifTagConstants.EXIF_TAG_CREATE_DATE);
                }
                if (field == null) {
                    field = jpegMetadata.getExif().findField(ExifTagConstants.EXIF_TAG_MODIFY_DATE);
                }
                if (field != null) {
                    // Parsed in the device's default time zone, matching how writeDateTimeOriginal
                    // formats it.
                    String value = field.getValue().toString();
                    SimpleDateFormat sdf = new SimpleDateFormat(exifDateFormat);
                    Date d = sdf.parse(value);
                    return d;
                }
            }
            catch (Exception parseException) {
                BrisariaLogger.e(TAG, "parsing image failure: " + imageFile.getAbsolutePath(), parseException);
            }
            return null;
        }
    }

    /**
     * Immutable pairing of an image file with the capture properties built for it;
     * emitNullLocationsForSequence emits one per image.
     */
    public static class CapturePropertiesAndFile{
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

    // Formats a coordinate as an EXIF degrees/minutes/seconds rational string.
    public static String DMSconv(double coord) {
        // The sign is dropped, so the hemisphere must come from the ref tags, and seconds are
        // written in thousandths. For 12.5: d=12, remainder 750-720=30, so m=30, seconds 0, giving
        // "12/1,30/1,0/1000,". The output ends with a comma.
        StringBuffer sb = new StringBuffer();
        coord = Math.abs(coord);
        final int d = (int) coord;
        final double remainder = (coord * 60. - 60. * d);
        final int m = (int) remainder;
        final double value = remainder * 60. - 60. * m;
        // The cast truncates rather than rounds, so anything below a thousandth of a second is
        // dropped.
        final int s = (int) (value * 1000.);
        sb.setLength(0);
        sb.append(d).append("/1,");
        sb.append(m).append("/1,");
        sb.append(s).append("/1000,");
        return sb.toString();
    }

    /**
     * Converts an EXIF degrees/minutes/seconds rational string to decimal degrees.
     *
     * @param stringDMS
     * @return
     */
    public static Float convertToDegree(String stringDMS) {

        Float result = null;
        // Splits into at most three parts, and each must be "number/number", or the split or the
        // Double parsing throws. "9000/100" has one part: D=90 and M=S=0, so the result is 90.0.
        // "12/1,30/1,0/1" gives 12 + 30/60 = 12.5.
        String[] DMS = stringDMS.split(",", 3);

        Double D = 0D;
        if (DMS.length > 0) {
            String[] stringD = DMS[0].split("/", 2);
            D = new Double(stringD[0]);
            Double gpsPart1 = new Double(stringD[1]);
            D = D / gpsPart1;
        }

        Double M = 0D;
        if (DMS.length > 1) {
            String[] stringM = DMS[1].split("/", 2);
            M = new Double(stringM[0]);
            Double gpsPart2 = new Double(stringM[1]);
            M = M / gpsPart2;
        }

        Double S = 0D;
        if (DMS.length > 2) {
            String[] stringS = DMS[2].split("/", 2);
            S = new Double(stringS[0]);
            Double gpsPart3 = new Double(stringS[1]);
            S = S / gpsPart3;
        }
        // Degrees plus minutes over 60 plus seconds over 3600, narrowed to Float.
        Double result2 = D + (M / 60) + (S / 3600);
        result = new Float(result2);
        return result;
    }

    /**
     * Bearing between two locations, optionally offset by a heading, normalized to [0, 360).
     *
     * @param oldLocation
     * @param location
     * @return
     */
    public static float bearing(final Location oldLocation, final Location location, final Integer heading) {
        // bearingTo returns -180 to 180 degrees. Adding the heading and then 360 before the
        // remainder maps negatives up: -90 becomes 270. A bearing of 170 plus a heading of 200
        // gives 370, then 730 % 360 = 10.
        float bearing = oldLocation.bearingTo(location);
        if (heading != null) {
            bearing = bearing + heading;
        }
        final float bearing1 = (bearing + 360f) % 360;
        return bearing1;
    }

    /**
     * Drops consecutive TrackPoints with the same position and elevation, always keeping the last one.
     *
     * @param trackSegment
     * @return
     */
    private static List<TrackPoint> removeDuplicateTrackpoints(List<TrackPoint> trackSegment) {
        // A point is kept when its latitude, longitude or elevation differs from the last kept
        // point, or when indexOf places it at the final index of the input. Given P1, P2 repeating
        // P1's position and elevation, and a different P3, the result is P1 and P3.
        ArrayList<TrackPoint> trackPoints = new ArrayList<TrackPoint>();
        for (TrackPoint trackPoint : trackSegment) {
            if (trackPoints.isEmpty()) {
                trackPoints.add(trackPoint);
            } else {
                TrackPoint lastTrackPoint = trackPoints.get(trackPoints.size() - 1);
                if (!(lastTrackPoint.getLatitude().equals(trackPoint.getLatitude()) && lastTrackPoint.getLongitude().equals(trackPoint.getLongitude()) && lastTrackPoint.getElevation().equals(trackPoint.getElevation())) ||
                        // keep last seen time
                        trackSegment.indexOf(trackPoint) == trackSegment.size() - 1) {
                    trackPoints.add(trackPoint);
                }
            }
        }
        return trackPoints;
    }


    /**
     * For each image in order, emits properties with an empty CaptureSettings and a null location.
     * The capture time comes from getDateCreatedFor when that yields a date and is left at its
     * default otherwise. Each image gives one onNext, and onComplete follows the last one.
     */
    private static void emitNullLocationsForSequence(
            final ObservableEmitter<CapturePropertiesAndFile> subscriber,
            final File[] imageFiles) {
        for (int i = 0; i < imageFiles.length; i++) {
            File image = imageFiles[i];
            CaptureProperties captureProperties = new CaptureProperties();
            captureProperties.setCaptureSettings(new CaptureSettings());

            Date date = getDateCreatedFor(image);
            if (date == null) {
                BrisariaLogger.d(TAG, String.format("Image %s has null date", image.getName()));
                subscriber.onNext(new CapturePropertiesAndFile(captureProperties, image));
            } else {
                captureProperties.setTimeOfCapture(date.getTime());
                BrisariaLogger.d(TAG, String.format("Returning null location for image %s", image.getName()));
                captureProperties.setLocation(null);
                subscriber.onNext(new CapturePropertiesAndFile(captureProperties, image));
            }
        }
        subscriber.onComplete();
        return;
    }

    /**
     * Updates the EXIF GPS tags of an image using Sanselan.
     *
     * @param location
     * @param bearing
     * @param grayMadImgJPG
     */
    public static void updateEXIFLocationTagsForImageUsingSanselan(Location location, Integer bearing, File grayMadImgJPG) {
        // Acts only when a location is given. Reads the existing EXIF, reusing it or starting
        // empty, then sets the GPS position, direction and altitude reference. The result goes to
        // a ".tmp" sibling file, after which the original is deleted and the temp file renamed
        // over it. The direction comes from location.getBearing().
        if(null != location) {
            OutputStream os = null;
            try {
                JpegImageMetadata jpegMetadata = getJpegImageMetadata(grayMadImgJPG);

                TiffOutputSet outputSet = null;
                if (jpegMetadata != null) {
                    TiffImageMetadata exif = jpegMetadata.getExif();

                    if (null != exif) {
                        try {
                            outputSet = exif.getOutputSet();
                        } catch (ImageWriteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (null == outputSet) {
                    outputSet = new TiffOutputSet();
                }

                double lon = location.getLongitude();
                double lat = location.getLatitude();
                double azimuth = location.getBearing();

                BrisariaLogger.d(TAG, "Update EXIF Location Tags for image " + grayMadImgJPG.getAbsolutePath() + ": lat " + lat + " lon " + lon);

                // create GPS fields
                outputSet.setGPSInDegrees(lon, lat);

                // The GPS directory exists at this point because setGPSInDegrees has just added
                // its fields there.
                TiffOutputDirectory gpsDirectory = outputSet.getGPSDirectory();

                // The cast through long drops the fraction, so a bearing of 123.7 is stored as
                // 123.
                Number[] data = new Number[]{(double) (long) azimuth};
                TiffOutputField outputField = TiffOutputField
                        .create(new TagInfo("GPS Img Direction",
                                        GPSTagConstants.GPS_TAG_GPS_IMG_DIRECTION.tag,
                                        TiffFieldTypeConstants.FIELD_TYPE_DESCRIPTION_RATIONAL,
                                        1,
                                        TiffDirectoryConstants.EXIF_DIRECTORY_GPS),
                                outputSet.byteOrder,
                                data);


                // remove old bearing TAGS if present
                gpsDirectory.removeField(TiffConstants.GPS_TAG_GPS_IMG_DIRECTION);
                gpsDirectory.add(outputField);

                // Altitude reference is set to 0, which EXIF defines as above sea level; no
                // altitude value itself is written here.
                TiffOutputField outputField2 = TiffOutputField
                        .create(new TagInfo("Altitude reference",
                                        GPSTagConstants.GPS_TAG_GPS_ALTITUDE_REF.tag,
                                        TiffFieldTypeConstants.FIELD_TYPE_DESCRIPTION_BYTE,
                                        1,
                                        TiffDirectoryConstants.EXIF_DIRECTORY_GPS),
                                outputSet.byteOrder,
                                (byte) 0);

                // remove old altitude reference TAGS if present
                gpsDirectory.removeField(GPSTagConstants.GPS_TAG_GPS_ALTITUDE_REF);
                gpsDirectory.add(outputField2);

                File tempFile = new File(grayMadImgJPG.getAbsolutePath() + ".tmp");
                os = new BufferedOutputStream(new FileOutputStream(tempFile));

                new ExifRewriter().updateExifMetadataLossless(grayMadImgJPG, os, outputSet);
                os.close();
                // Nulling the stream keeps the finally block from closing it a second time.
                os = null;
                // If the delete fails, the original stays as it was and the .tmp file remains
                // beside it.
                try {
                    // The tempFile is then renamed to imageName
                    if (grayMadImgJPG.delete()) {
                        tempFile.renameTo(grayMadImgJPG);
                    }
                } catch (Exception e) {
                    BrisariaLogger.e(TAG, "couldn't save EXIF", e);
                }
            } catch (Exception e) {
                BrisariaLogger.e(TAG, "couldn't save EXIF", e);
            } finally {
                if (os != null) try { os.close();} catch (IOException ee) {BrisariaLogger.e(TAG, "couldn't save EXIF", ee);}
            }
        }
        else {
            BrisariaLogger.d(TAG, String.format("No Location in gpx file found for image: %s", grayMadImgJPG));
        }

    }

    /**
     * Updates the EXIF GPS tags of an image using ExifInterface.
     *
     * @param location
     * @param bearing
     * @param grayMadImgJPG
     */
    public static void updateEXIFLocationTagsForImage(Location location, Integer bearing, File grayMadImgJPG) {
        // Writes in place through ExifInterface rather than through a temp file; all failures are
        // logged, not thrown.
        if(null != location) {
            try {
                ExifInterface exif = new ExifInterface(grayMadImgJPG.getAbsolutePath());



                double lat = location.getLatitude();
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, DMSconv(lat));

                double lon = location.getLongitude();
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, DMSconv(lon));

                // The comparisons are strict, so a latitude of exactly 0 is tagged S and a
                // longitude of exactly 0 is tagged W.
                if (lat > 0) {
                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
                } else {
                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
                }

                if (lon > 0) {
                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
                } else {
                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
                }


                BrisariaLogger.v(TAG, "Update EXIF Location Tags for image " + grayMadImgJPG.getAbsolutePath() + ": TAG_GPS_LATITUDE_REF " + exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF).toString() + " TAG_GPS_LONGITUDE_REF " + exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF).toString());
                BrisariaLogger.v(TAG, "Update EXIF Location Tags for image " + grayMadImgJPG.getAbsolutePath() + ": lat " + lat + " lon " + lon);


                // Stored as a single rational with denominator 100, like 9000/100 for 90 degrees.
                exif.setAttribute("GPSImgDirection", Math.round(location.getBearing() * 100) + "/100");

                exif.saveAttributes();
            } catch (Exception e) {
                BrisariaLogger.e(TAG, "couldn't save EXIF", e);
            }
        }
        else {
            BrisariaLogger.d(TAG, String.format("No Location in gpx file found for image: %s", grayMadImgJPG));
        }

    }

    /**
     * Fallback - rewrites the EXIF UserComment TAG so the metadata can be read again (for API >= 24)
     */
    public static void fallbackUpdateEXIFUserCommentTAG(File imageFile,ExifInterface exifInterface) {
        // Overwrites UserComment with the fixed app string and saves the file in place, logging
        // the previous value first. A save failure is only logged, so the caller retries the read
        // regardless.
        try {
            userCommentFallbackCount = true;
            BrisariaLogger.d("UserComment", exifInterface.getAttribute(ExifInterface.TAG_USER_COMMENT));
            exifInterface.setAttribute(ExifInterface.TAG_USER_COMMENT, BRISARIA_USER_COMMENT_FALLBACK_TAG_VALUE);
            exifInterface.saveAttributes();
        } catch (IOException e) {
            BrisariaLogger.d(TAG, String.format("Could not update UserComment TAG for image %s", imageFile.getAbsolutePath()));
        }
    }
}
