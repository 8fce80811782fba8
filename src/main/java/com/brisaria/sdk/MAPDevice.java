package com.brisaria.sdk;

import android.os.Build;

/**
 * The capture device a sequence was taken with: this phone's make and model, and the capture
 * device's name as its id (the GPX header's MAPDeviceUUID).
 */
public class MAPDevice {

    private final String make;
    private final String model;
    private final String uuid;

    private MAPDevice(String make, String model, String uuid) {
        this.make = make;
        this.model = model;
        this.uuid = uuid;
    }

    /**
     * This phone, with the given capture device name.
     */
    public static MAPDevice thisDevice(String name) {
        return new MAPDevice(Build.MANUFACTURER, Build.MODEL, name);
    }

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }

    public String getUUID() {
        return uuid;
    }
}
