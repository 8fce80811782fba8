/*
 * Holds the metadata for a GPX header in final fields: user, app name and version, creation date,
 * device, direction and time offsets, sequence and user keys, and organization. The string getters
 * turn the device, offset and organization into header text, using empty or false defaults where a
 * value is absent.
 */
package com.brisaria.sdk.internal.gpx;

import com.brisaria.sdk.MAPDevice;
import com.brisaria.sdk.MAPOrganization;

import java.util.Date;

class GpxHeader {
    private final String userName;
    private final String androidAppName;
    private final String androidAppVersionName;
    private final Date creationDate;
    private final MAPDevice device;

    private final Float directionOffset;
    /**
     * The constructor unboxes its Float timeOffset into this field, so passing null throws a
     * NullPointerException.
     */
    private final float timeOffset;

    private final MAPOrganization mapOrganization;
    private final String userKey;
    private final String sequenceKey;

    GpxHeader(String userName, String androidAppName, String androidAppVersionName, Date creationDate,
              MAPDevice device,Float directionOffset, String organizationKey,
              Float timeOffset,String sequenceKey, String organizationUserName, String permission, String userKey,MAPOrganization mapOrganization) {
        this.userName = userName;
        this.androidAppName = androidAppName;
        this.androidAppVersionName = androidAppVersionName;
        this.creationDate = creationDate;
        this.device = device;
        this.directionOffset = directionOffset;
        this.timeOffset = timeOffset;
        this.sequenceKey = sequenceKey;
        this.userKey = userKey;
        this.mapOrganization=mapOrganization;
    }

    String getUserName() {
        return userName;
    }

    String getAndroidAppName() {
        return androidAppName;
    }

    String getAndroidAppVersionName() {
        return androidAppVersionName;
    }

    Date getCreationDate() {
        return creationDate;
    }

    /**
     * This getter and the two after it require a non-null device.
     */
    String getDeviceMake() {
        return device.getMake();
    }

    String getDeviceModel() {
        return device.getModel();
    }

    String getDeviceUuid() {
        return device.getUUID();
    }

    /**
     * A value of -1 means no offset and becomes "". For example, 12.5f gives "12.5". A null
     * directionOffset throws here.
     */
    String getDirectionOffset() {
        return directionOffset.floatValue()!=-1?Float.toString(directionOffset.floatValue()):"";
    }

    public float getTimeOffset() {
        return timeOffset;
    }

    public String getSequenceKey() {
        return sequenceKey;
    }

    public String getUserKey() {
        return userKey;
    }

    /**
     * With no organization, this gives "" and isOrganizationPrivate gives false.
     */
    public String getOrganizationKey(){
        return (mapOrganization!=null?mapOrganization.getOrganizationKey():"");
    }

    public boolean isOrganizationPrivate(){
        return (mapOrganization!=null?mapOrganization.isOrganizationPrivate():false);
    }


}
