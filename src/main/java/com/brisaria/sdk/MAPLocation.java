/*
 * Holds an Android Location along with heading, compass, device-motion and roll/pitch/yaw readings
 * and a timestamp, all as mutable fields with plain getters and setters. The one-argument
 * constructor zeroes the headings and orientation and stamps the current time. The five-argument
 * constructor delegates to it, then overwrites the three headings and the timestamp. Equality
 * looks only at latitude and longitude, within a small tolerance. hashCode returns one constant,
 * so any two equal instances hash alike.
 */
package com.brisaria.sdk;

import android.location.Location;

import androidx.annotation.NonNull;

import com.brisaria.sdk.internal.NonNullUtils;

import java.util.Date;

public class MAPLocation {

    /**
     * Tolerance used by equals: latitudes and longitudes are each compared against it separately,
     * and both differences must be strictly below it.
     */
    private final float COORDINATE_EPSILON = 1e-11f;
    /**
     * Checked for null only in the constructor; setLocation stores whatever it is given, and
     * equals and toString dereference this field.
     */
    private Location location;
    /**
     * Degrees, per the constructor docs; the constructors start all three at zero unless values
     * are passed in.
     */
    private double magneticHeading, trueHeading, headingAccuracy;
    /**
     * Never set by a constructor, so it keeps the Java default of zero until setAzimuth is called;
     * the same holds for compassResolution and the three deviceMotion fields.
     */
    private double azimuth;
    private float compassResolution;
    private double deviceMotionX;
    private double deviceMotionY;
    private double deviceMotionZ;
    private double deviceRoll;
    private double devicePitch;
    private double deviceYaw;
    private Date timestamp;

    /**
     * Throws IllegalArgumentException through NonNullUtils when location is null; the timestamp is
     * the wall-clock time at construction.
     */
    public MAPLocation(@NonNull Location location) {
        magneticHeading = 0d;
        trueHeading = 0d;
        headingAccuracy = 0d;
        timestamp = new Date(System.currentTimeMillis());
        deviceRoll = 0d;
        devicePitch = 0d;
        deviceYaw = 0d;
        this.location = NonNullUtils.requireNonNull(location);
    }
    /**
     * @param location location provided by user
     * @param magneticHeading the magnetic heading in degrees
     * @param trueHeading the true heading in degrees
     * @param headingAccuracy  The expected margin of error in degrees
     * @param timestamp The time when the location was valid
     */
    public MAPLocation(@NonNull Location location, double magneticHeading, double trueHeading,
            double headingAccuracy, @NonNull Date timestamp){
        // Delegating first applies the null check and the defaults, then the lines below replace
        // the zero headings and the construction-time timestamp with the caller's values.
        this(location);
        this.magneticHeading = magneticHeading;
        this.trueHeading = trueHeading;
        this.headingAccuracy = headingAccuracy;
        this.timestamp = timestamp;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public double getMagneticHeading() {
        return magneticHeading;
    }

    public void setMagneticHeading(double magneticHeading) {
        this.magneticHeading = magneticHeading;
    }

    public double getTrueHeading() {
        return trueHeading;
    }

    public void setTrueHeading(double trueHeading) {
        this.trueHeading = trueHeading;
    }

    public double getHeadingAccuracy() {
        return headingAccuracy;
    }

    public void setHeadingAccuracy(double headingAccuracy) {
        this.headingAccuracy = headingAccuracy;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public double getAzimuth() {
        return azimuth;
    }

    public void setAzimuth(double azimuth) {
        this.azimuth = azimuth;
    }

    public float getCompassResolution() {
        return compassResolution;
    }

    public void setCompassResolution(float compassResolution) {
        this.compassResolution = compassResolution;
    }

    public double getDeviceMotionX() {
        return deviceMotionX;
    }

    public void setDeviceMotionX(double deviceMotionX) {
        this.deviceMotionX = deviceMotionX;
    }

    public double getDeviceMotionY() {
        return deviceMotionY;
    }

    public void setDeviceMotionY(double deviceMotionY) {
        this.deviceMotionY = deviceMotionY;
    }

    public double getDeviceMotionZ() {
        return deviceMotionZ;
    }

    public void setDeviceMotionZ(double deviceMotionZ) {
        this.deviceMotionZ = deviceMotionZ;
    }

    public double getDeviceRoll() {
        return deviceRoll;
    }

    public void setDeviceRoll(double deviceRoll) {
        this.deviceRoll = deviceRoll;
    }

    public double getDevicePitch() {
        return devicePitch;
    }

    public void setDevicePitch(double devicePitch) {
        this.devicePitch = devicePitch;
    }

    public double getDeviceYaw() {
        return deviceYaw;
    }

    public void setDeviceYaw(double deviceYaw) {
        this.deviceYaw = deviceYaw;
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;

        if(obj == this) {
            return true;
        }
        if(!(obj instanceof MAPLocation)) {
            return false;
        } else {
            MAPLocation other = (MAPLocation)obj;
            // Altitude, headings, timestamp and motion fields are ignored. For example, 48.1
            // against 48.1 gives a difference of 0, so the result is true. 48.1 against 48.1001
            // differs by about 1e-4 in latitude, so the result is false.
            ret = Math.abs(other.location.getLatitude() - this.location.getLatitude())
                    < COORDINATE_EPSILON && Math.abs(other.location.getLongitude()
                    - this.location.getLongitude()) < COORDINATE_EPSILON;
        }

        return ret;
    }

    /**
     * equals compares coordinates within a tolerance, so no coordinate-based hash can stay
     * consistent with it; every instance therefore shares one hash value.
     */
    @Override
    public int hashCode() {
        return MAPLocation.class.hashCode();
    }

    @Override
    public String toString() {
        // Only the coordinates are printed, matching what equals compares.
        return "MAPLocation{" +
                "location = (" + location.getLatitude() + ", " + location.getLongitude() + ")}";
    }
}
