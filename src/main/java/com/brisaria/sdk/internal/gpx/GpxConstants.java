/*
 * Holds the shared UTC timestamp format and the element names of the GPX track files, including
 * the "brisaria:" namespace prefix. GpxWriter formats its header time through GPX_DATEFORMAT, so
 * the tag names here need to stay equal to the element names written into that header template.
 */
package com.brisaria.sdk.internal.gpx;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

abstract class GpxConstants {
    /**
     * The pattern ends in a literal 'Z' rather than a zone field, so the UTC time zone set below
     * is what makes that suffix true. Output has the shape yyyy-MM-ddTHH:mm:ss.SSSZ. The instance
     * is a single static SimpleDateFormat, which is not thread-safe.
     */
    static final DateFormat GPX_DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    static {
        // Without this the formatter would use the device's default zone and still append Z, which
        // would mislabel local time as UTC.
        GPX_DATEFORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * Prepended to the MAP* names inside the file, so TAG_MAP_PRIVATE appears as the element
     * brisaria:MAPPrivate.
     */
    static final String NS_BRISARIA = "brisaria:";
    static final String TAG_MAP_DEVICE_MAKE = "MAPDeviceMake";
    static final String TAG_MAP_DEVICE_MODEL = "MAPDeviceModel";
    static final String TAG_MAP_DEVICE_UUID = "MAPDeviceUUID";
    static final String TAG_MAP_ORIENTATION = "MAPOrientation";

    static final String TAG_MAP_RIG_UUID = "MAPRigUUID";
    static final String TAG_MAP_RIG_SEQUENCE_UUID = "MAPRigSequenceUUID";
    static final String TAG_MAP_LOCAL_TIME_ZONE = "MAPLocalTimeZone";
    static final String TAG_TRUE_HEADING = "TrueHeading";
    static final String TAG_MAGNETIC_HEADING = "MagneticHeading";

    /**
     * These names and the heading and accuracy names above appear without the prefix, nested
     * inside the brisaria:MAPDeviceAngle and brisaria:MAPCompassHeading elements.
     */
    static final String TAG_YAW = "yaw";
    static final String TAG_PITCH = "pitch";
    static final String TAG_ROLL = "roll";

    static final String TAG_MAP_ACCELEROMETER_VECTOR = "MAPAccelerometerVector";
    static final String TAG_ACCURACY_DEGREES = "AccuracyDegrees";
    static final String TAG_MAP_DEVICE_ANGLE = "MAPDeviceAngle";
    static final String TAG_TRKPT = "trkpt";
    //custom
    static final String TAG_MAP_DIRECTION_OFFSET = "MAPDirectionOffset";
    static final String TAG_MAP_TIME_OFFSET = "MAPTimeOffset";
    static final String TAG_MAP_VERSION_STRING = "MAPVersionString";
    static final String TAG_MAP_SETTINGS_USER_KEY = "MAPSettingsUserKey";
    static final String TAG_MAP_ORGANIZATION_KEY = "MAPOrganizationKey";
    static final String TAG_MAP_PRIVATE = "MAPPrivate";
    static final String TAG_CAMERA_NEEDSFILESYNC = "cameraneedsfilesync";
    static final String TAG_MAP_SEQUENCE_UUID = "MAPSequenceUUID";
    static final String TAG_MAP_APP_NAME_STRING = "MAPAppNameString";
    static final String TAG_MAP_GPS_ACCURACY_METERS = "MAPGPSAccuracyMeters";
    static final String TAG_MAP_GPS_SPEED = "MAPGPSSpeed";
    static final String TAG_MAP_ATAN_ANGLE = "MAPAtanAngle";
    static final String TAG_MAP_COMPASS_HEADING = "MAPCompassHeading";

}
