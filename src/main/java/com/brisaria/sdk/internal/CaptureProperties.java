/*
 * Mutable bean collecting the values for one capture: user key, capture time, location, heading
 * and compass data, accelerometer readings, upload hash, sequence and camera identifiers, storage
 * directory, organization, and app name and version. Every member is a plain getter/setter pair
 * with no validation. The exception is the accelerometer setter, which stores a copy of the
 * caller's array. LocationUtils reads the location from it to fill GPS metadata.
 */
package com.brisaria.sdk.internal;

import android.location.Location;

import com.brisaria.sdk.MAPOrganization;

import java.io.File;

/**
 * This holds a capture properties object that will be written with the image into it's metadata.
 */
public class CaptureProperties {
    private String userkey;
    private long timeOfCapture;
    /**
     * May be null; LocationUtils.setLocation then writes no coordinate entries or GPS tags.
     */
    private Location location;
    private double azimuth;
    private double trueHeading;
    private float compassResolution;
    /**
     * Null until setAccelerometer is called.
     */
    private float[] accelerometer;
    private String uploadHash;
    private String sequenceUUID;
    private String cameraUUID;
    private File storageDirectory;
    /**
     * For the organization whose key is "Brisaria", MAPOrganization reports an empty organization
     * key and never reports it as private.
     */
    private MAPOrganization organization;
    private String appName;
    private String appVersion;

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

    public void setStorageDirectory(File storageDirectory) {
        this.storageDirectory = storageDirectory;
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
        // Returns the stored array itself, so writes by the caller change this object's copy.
        return accelerometer;
    }

    public void setAccelerometer(float[] accelerometer) {
        // A null argument throws NullPointerException here. A three-element input such as {0.1f,
        // 9.8f, 0.2f} becomes a new three-element array, so later edits to the caller's array
        // don't reach this object.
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

    public String getSequenceUUID() {
        return sequenceUUID;
    }

    public void setSequenceUUID(String sequenceUUID) {
        this.sequenceUUID = sequenceUUID;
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

    public MAPOrganization getOrganization() {
        return organization;
    }

    public void setOrganization(MAPOrganization organization) {
        this.organization = organization;
    }
}
