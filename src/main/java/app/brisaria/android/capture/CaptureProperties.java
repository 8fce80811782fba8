/*
 * Mutable metadata attached to one capture: when and where it was taken, orientation and sensor
 * readings, storage directory, sequence and camera identifiers, app and user details, mode and
 * settings. Capture.createFile reads timeOfCapture and storageDirectory to name the image file, so
 * both should be set before that call. Of the setters, only setAccelerometer copies its argument;
 * the others store what they are given.
 */
package app.brisaria.android.capture;

import android.location.Location;

import app.brisaria.android.model.Organization;

import java.io.File;

public class CaptureProperties {
    /**
     * Autoboxed to Long when Capture.createFile passes it to DateFormat.format, which treats a
     * Number as milliseconds since the epoch. The default 0 therefore formats as the epoch itself.
     */
    private long timeOfCapture;
    private Location location;
    private File storageDirectory;
    private double azimuth;
    private double trueHeading;
    private float compassResolution;
    /**
     * Null until setAccelerometer is called.
     */
    private float[] accelerometer;
    private String appVersion;
    private String uploadHash;
    /**
     * Null until set. Mode.getMode also returns null for unknown codes, so this can stay null
     * after a lookup.
     */
    private CaptureDevice.Mode mode;
    private String sequenceUUID;
    /**
     * Independent of the settings held by Capture itself; nothing in these classes keeps the two
     * in step.
     */
    private CaptureSettings captureSettings;
    private String cameraUUID;
    private String userkey;
    private String appName;
    private Organization organization;

    public String getUserkey() {
        return userkey;
    }

    public void setUserkey(String userkey) {
        this.userkey = userkey;
    }

    public long getTimeOfCapture() {
        return timeOfCapture;
    }

    public void setTimeOfCapture(long timeOfCapture) {
        this.timeOfCapture = timeOfCapture;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public File getStorageDirectory() {
        return storageDirectory;
    }

    public void setStorageDirectory(File propertyStorageDirectory) {
        this.storageDirectory = propertyStorageDirectory;
    }

    public double getAzimuth() {
        return azimuth;
    }

    public void setAzimuth(double azimuth) {
        this.azimuth = azimuth;
    }

    public double getTrueHeading() {
        return trueHeading;
    }

    public void setTrueHeading(double trueHeading) {
        this.trueHeading = trueHeading;
    }

    public float getCompassResolution() {
        return compassResolution;
    }

    public void setCompassResolution(float compassResolution) {
        this.compassResolution = compassResolution;
    }

    public float[] getAccelerometer() {
        return accelerometer;
    }

    /**
     * Copies the array so later writes to the caller's buffer leave the stored readings unchanged.
     * A null argument throws NullPointerException. getAccelerometer returns this internal array,
     * so edits made through it do change the stored values.
     */
    public void setAccelerometer(float[] accelerometer) {
        this.accelerometer = new float[accelerometer.length];
        System.arraycopy(accelerometer, 0, this.accelerometer, 0, accelerometer.length);
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getUploadHash() {
        return uploadHash;
    }

    public void setUploadHash(String uploadHash) {
        this.uploadHash = uploadHash;
    }

    public CaptureDevice.Mode getMode() {
        return mode;
    }

    public void setMode(CaptureDevice.Mode captureMode) {
        this.mode = captureMode;
    }

    public String getSequenceUUID() {
        return sequenceUUID;
    }

    public void setSequenceUUID(String sequenceUUID) {
        this.sequenceUUID = sequenceUUID;
    }

    public CaptureSettings getCaptureSettings() {
        return captureSettings;
    }

    public void setCaptureSettings(CaptureSettings captureSettings) {
        this.captureSettings = captureSettings;
    }

    public String getCameraUUID() {
        return cameraUUID;
    }

    public void setCameraUUID(String cameraUUID) {
        this.cameraUUID = cameraUUID;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }
}
