/*
 * Saves one captured JPEG to disk after rewriting its EXIF metadata. run() calls
 * addMAPImageDescription to build the tagged bytes, writes them to the target file, and can then
 * queue a thumbnail. The metadata step merges orientation and GPS image-direction tags with a JSON
 * ImageDescription. That JSON is built from the constructor arguments and from live state on the
 * CameraActivity: compass, declination, capture mode, light sensor and upload token. A failure
 * while building metadata falls back to the untouched bytes, so the picture is still written. A
 * failure while writing the file shows a toast on the UI thread.
 */
package app.brisaria.android.activity;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import app.brisaria.android.capture.CaptureDevice;
import app.brisaria.android.sync.Thumbs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.json.JSONObject;

class FileTask implements Runnable {

    private File file;
    private final byte[] data;
    private final Date date;
    private Location location;
    /**
     * Accelerometer vector. addMAPImageDescription reads indices 0 to 2, so fewer than three
     * values make it throw, and the picture is then saved without the added metadata.
     */
    private float[] grav;
    /**
     * Location of the previous picture. It is used only in compass direction mode 1, to compute
     * the bearing from it toward the current location.
     */
    private Location lastPictureLocation;
    private String sequenceUUID;
    /**
     * Camera rotation. It is mapped through getExifRotationForImage for the EXIF orientation tag
     * and is also stored unmapped as MAPCameraRotation.
     */
    private int pictureOrientation;
    /**
     * Stored in the description and also used as part of the input to the upload hash.
     */
    private String email;
    private boolean generateThumbnail;
    private String projectId1;
    private CameraActivity cameraActivity;

    public String TAG = FileTask.class.getName();

    public FileTask(CameraActivity cameraActivity, File file, byte[] data, Date date,
                    float[] grav, Location location, Location lastPictureLocation,
                    String sequenceUUID, int pictureOrientation, String email, boolean generateThumbnail) {
        this.cameraActivity = cameraActivity;
        this.file = file;
        this.data = data;
        this.date = date;
        this.grav = grav;
        this.location = location;
        this.lastPictureLocation = lastPictureLocation;
        this.sequenceUUID = sequenceUUID;
        this.pictureOrientation = pictureOrientation;
        this.email = email;
        this.generateThumbnail = generateThumbnail;
        // Read once at construction, so switching project afterwards does not affect this picture.
        // When no preference is set, it falls back to the Public project's id.
        this.projectId1 = cameraActivity.preferences.getString("pref_key_active_project_id", Project.Public.getId());
    }

    @Override
    public void run() {
        BrisariaLogger.d(TAG, "saving " + date);
        try {
            // Creates any missing directories so that opening the FileOutputStream below does not
            // fail.
            if(!file.getParentFile().exists())
                file.getParentFile().mkdirs();
            long start = System.currentTimeMillis();
            FileOutputStream fos = new FileOutputStream(file);

            // The stream is already open here, so the file exists, empty, even if building or
            // writing the bytes fails later.
            byte[] exifData = addMAPImageDescription(data, file, grav, location, lastPictureLocation, sequenceUUID, pictureOrientation);
            try {
                fos.write(exifData);
                fos.flush();
            } finally {
                // Closing in finally releases the file handle even when write throws; the
                // exception still reaches the outer catch.
                fos.close();
            }
            BrisariaLogger.d(TAG, "Saved to: " +file.getAbsolutePath() + ", adding EXIF took "+(System.currentTimeMillis()-start)+" ms");

            // The thumbnail is generated only after the file has been closed, and on an AsyncTask,
            // so this thread does not wait for it.
            if (generateThumbnail) {
                AsyncTask thumb = new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        Thumbs.getThumb(cameraActivity, file);
                        return null;
                    }
                };
                thumb.execute();
            }
        } catch (Exception error) {
            // Any failure here ends in a long toast. run may be executing off the UI thread, so
            // the toast is posted through runOnUiThread.
            error.printStackTrace();
            BrisariaLogger.d(TAG, "File" + file.getAbsolutePath() + " not saved: " + error.getMessage());
            cameraActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(cameraActivity.getBaseContext(), "Image could not be saved.", Toast.LENGTH_LONG).show();
                }
            });

        }
    }

    /**
     * Returns pictureData with its EXIF rewritten while existing tags are kept. Orientation, GPS
     * image direction, the optional GPS position and a JSON ImageDescription are replaced. On any
     * exception it logs a warning and returns the input bytes unchanged, so the caller always gets
     * JPEG data it can write.
     */
    private byte[] addMAPImageDescription(byte[] pictureData, File pictureFile,
                                          float[] compassGrav, Location pictureLocation, Location lastPictureLocation,
                                          String sequenceId, int orientation) {
        try {
            JpegImageMetadata meta = null;
            TiffOutputSet outputSet = null;

            // get existing metadata
            meta = (JpegImageMetadata) Sanselan.getMetadata(pictureData);
            // Either meta or its EXIF block may be absent, as in a JPEG without EXIF. outputSet
            // then stays null and a fresh set is created below.
            if (null != meta) {
                TiffImageMetadata exif = meta.getExif();
                if (null != exif) {
                    outputSet = exif.getOutputSet();
                }
            }

            // if no metadata, create a new set. this will be an empty one,
            // so we'll set some fields, if it is a real one, we'll replace
            // some fields
            if (null == outputSet) {
                outputSet = new TiffOutputSet();
            }

            // get or create exif/root
            TiffOutputDirectory rootDirectory = outputSet
                    .getOrCreateRootDirectory();

            // Set orientation Tag
            outputSet.removeField(TiffConstants.EXIF_TAG_ORIENTATION);
            // Orientation is removed under both tag constants, from the set and from the EXIF
            // directory, so that only the new value remains.
            outputSet.removeField(TiffConstants.TIFF_TAG_ORIENTATION);
            TiffOutputDirectory exifDirectory = outputSet.getOrCreateExifDirectory();
            exifDirectory.removeField(TiffConstants.EXIF_TAG_ORIENTATION);
            exifDirectory.removeField(TiffConstants.TIFF_TAG_ORIENTATION);
            TiffOutputField orientation_tag = TiffOutputField.create(
                    TiffConstants.EXIF_TAG_ORIENTATION, outputSet.byteOrder, Integer.valueOf(cameraActivity.getExifRotationForImage(orientation)));
            exifDirectory.add(orientation_tag);
            // The same field is also added to the root directory, so readers of either directory
            // see the rotation.
            rootDirectory.add(orientation_tag);


            // calc the bearing/direction; direction mode 1 uses the bearing between the last two picture locations
            double picAzimuth = cameraActivity.getCompass().getPicAzimuth();
            if (cameraActivity.getCompass().getDirectionMode() == 1)
                picAzimuth = cameraActivity.getCompass().getBearing(lastPictureLocation, pictureLocation, 0d);

            // gps direction
            outputSet.removeField(TiffConstants.GPS_TAG_GPS_IMG_DIRECTION);
            TiffOutputDirectory gpsDirectory = outputSet.getOrCreateGPSDirectory();
            gpsDirectory.removeField(TiffConstants.GPS_TAG_GPS_IMG_DIRECTION);
            TiffOutputField gps_direction_tag = TiffOutputField.create(
                    TiffConstants.GPS_TAG_GPS_IMG_DIRECTION,
                    outputSet.byteOrder, new Double[]{picAzimuth});
            gpsDirectory.add(gps_direction_tag);

            // generate json object for accelerometer
            JSONObject acc = new JSONObject();
            acc.put("x", compassGrav[0]);
            acc.put("y", compassGrav[1]);
            acc.put("z", compassGrav[2]);

            // generate the json object for image description tag
            JSONObject description = new JSONObject();

            // Without a location fix, the MAP GPS entries and the EXIF GPS position are left out;
            // the direction tag above is still written.
            if (null != pictureLocation) {
                // gps in brisaria description
                description.put("MAPLatitude", pictureLocation.getLatitude() + "");
                description.put("MAPLongitude", pictureLocation.getLongitude() + "");
                description.put("MAPAltitude", pictureLocation.getAltitude() + "");
                description.put("MAPGPSAccuracyMeters", pictureLocation.getAccuracy() + "");
                SanselanFixes.setGPSInDegrees(outputSet, pictureLocation.getLongitude(),
                        location.getLatitude());
            }

            JSONObject compassHeading = new JSONObject();
            // Wrapped to 0–360: a magnetic 350 with declination +15 gives 5.
            compassHeading.put("TrueHeading", ((cameraActivity.geoField.getDeclination() + picAzimuth) % 360 + 360) % 360);
            compassHeading.put("MagneticHeading", picAzimuth);

            // direction mode
            compassHeading.put("MAPCompassDirectionMode", cameraActivity.getCompass().getDirectionMode());
            description.put("MAPCompassHeading", compassHeading);

            description.put("MAPVersionString", cameraActivity.pInfo.versionName);
            description.put("MAPSettingsEmail", email);

            // upload hash from upload token, email and file name
            String hashString = cameraActivity.upload_token + email + pictureFile.getName();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(hashString.getBytes());
            // The digest is read as a positive number and printed as lowercase hex, zero-padded to
            // at least 40 digits.
            String hash = String.format("%040x", new BigInteger(1, digest));
            description.put("MAPSettingsUploadHash", hash);
            // A new random UUID is created on each call, so saving the same picture twice gives
            // two different ids.
            description.put("MAPPhotoUUID", UUID.randomUUID() + "");
            //add capture time
            description.put("MAPCaptureTime", CameraActivity.captureDateFormat.format(date));

            //add local timezone
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());  // creates calendar
            Date currentLocalTime = calendar.getTime();   // gets a current date and time
            // The calendar's GMT zone does not reach the output. SimpleDateFormat uses the
            // device's default zone, so the pattern Z gives its current offset, for example +0200.
            DateFormat date = new SimpleDateFormat("Z");
            String localTime = date.format(currentLocalTime);
            description.put("MAPLocalTimeZone", localTime);


            // Automatic walking capture is recorded as manual walking; every other mode is stored
            // as it is.
            description.put("MAPCameraMode", cameraActivity.currentMode == CaptureDevice.Mode.WALKING_AUTO ? CaptureDevice.Mode.WALKING_MANUAL : cameraActivity.currentMode);
            description.put("MAPSettingsProject", projectId1);
            description.put("MAPSequenceCaptureUsed", cameraActivity.autoSequence ? "1" : "0");
            description.put("MAPSequenceUUID", sequenceId + "");
            description.put("MAPLightSensor", Float.toString(cameraActivity.shake.getCurrentLight()) + "");

            TiffOutputField deviceModelField = rootDirectory.findField(ExifTagConstants.EXIF_TAG_MODEL);
            TiffOutputField makeField = rootDirectory.findField(ExifTagConstants.EXIF_TAG_MAKE);
            // Model and make are read from the original metadata. A field found in rootDirectory
            // means meta was present; otherwise "unknown" is stored.
            description.put("MAPDeviceModel", deviceModelField != null ? meta.findEXIFValue(ExifTagConstants.EXIF_TAG_MODEL).getValue() : "unknown");
            description.put("MAPDeviceMake", makeField != null ? meta.findEXIFValue(ExifTagConstants.EXIF_TAG_MAKE).getValue() : "unknown");
            description.put("MAPAccelerometerVector", acc);
            description.put("MAPCameraRotation", "" + orientation);

            String desc = description.toString();
            BrisariaLogger.d(TAG, desc);

            // One byte longer than the encoded JSON. The last byte stays 0, ending the ASCII value
            // with the NUL that EXIF ASCII fields expect.
            byte[] bytesComment = new byte[desc.getBytes().length + 1];

            System.arraycopy(desc.getBytes(), 0, bytesComment, 0,
                    desc.getBytes().length);

            // build image description tag
            int IMAGE_DESCRIPTION = 0x010e;
            // Only the data type of this tag info is used below, when building the output field.
            TagInfo.Text fieldValue = new TagInfo.Text("ImageDescription", IMAGE_DESCRIPTION,
                    ExifTagConstants.FIELD_TYPE_DESCRIPTION_ASCII, 1, ExifTagConstants.EXIF_DIRECTORY_EXIF_IFD);
            TiffOutputField imageDescriptionField = new TiffOutputField(
                    ExifTagConstants.EXIF_TAG_IMAGE_DESCRIPTION,
                    fieldValue.dataTypes[0], bytesComment.length, bytesComment);

            // Removing existing image description field
            if (rootDirectory.findField(IMAGE_DESCRIPTION) != null) {
                rootDirectory.removeField(IMAGE_DESCRIPTION);
            }
            rootDirectory.add(imageDescriptionField);

            // Writes the Image including EXIF
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            // Writes the new metadata segments and copies the image data unchanged, so the picture
            // is not recompressed.
            new ExifRewriter().updateExifMetadataLossless(pictureData, os,
                    outputSet);

            os.close();

            return os.toByteArray();

        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
            return pictureData;
        }

    }

}
