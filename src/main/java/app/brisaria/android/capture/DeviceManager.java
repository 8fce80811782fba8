/*
 * Keeps one process-wide registry of capture devices keyed by a caller-chosen string, plus each
 * device's SharedPreferences keyed by the device's own name. A device must be added before
 * readConfiguration or writeConfiguration is called for it, since both look up its preferences by
 * name. The configuration is stored as the JSON from Configuration.toJson under the
 * "configuration" key.
 */
package app.brisaria.android.capture;

import android.content.SharedPreferences;

import app.brisaria.android.activity.BrisariaLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * DeviceManager handles capture device and corresponding preferences
 */
public class DeviceManager {

    private static final String TAG = DeviceManager.class.getSimpleName();
    public static final String LG360 = "LG360";

    public static final String PREFERENCE_CONFIGURATION = "configuration";

    private static DeviceManager deviceManager;

    private Map<String, CaptureDevice> devices = new HashMap<>();
    private Map<String, SharedPreferences> devicePreferences = new HashMap<>();

    /**
     * Created lazily on the first call; later calls return the same instance.
     */
    public static DeviceManager getInstance() {
        if (deviceManager == null) {
            deviceManager = new DeviceManager();
        }
        return deviceManager;
    }

    public Map<String, CaptureDevice> getDevices() {
        return devices;
    }

    /**
     * A key already in use is only logged and leaves both maps unchanged. A new key whose device
     * name is already registered throws, so two devices cannot share a preferences entry.
     */
    public void addDevice(String key, CaptureDevice device, SharedPreferences preferences) {
        if(devices.get(key) != null) {
            BrisariaLogger.d(TAG, "Device already added with same key, remove first: " + key);
            return;
        }
        if(devicePreferences.get(device.getName()) != null) {
            throw new IllegalArgumentException("Device preferences already exist for device name: " + device.getName() + ", device names must be unique");
        }
        devices.put(key, device);
        devicePreferences.put(device.getName(), preferences);
    }

    /**
     * Removes by key and by the device's name independently, without checking that the key maps to
     * that device.
     */
    public void removeDevice(String key, CaptureDevice device) {
        devices.remove(key);
        devicePreferences.remove(device.getName());
    }

    public CaptureDevice getDevice(String type) {
        CaptureDevice device = devices.get(type);
        if (device == null) {
            BrisariaLogger.d(TAG, "CaptureDevice is null for key " + type, Thread.currentThread().getStackTrace());
        }
        return device;
    }

      public void readConfiguration(CaptureDevice device) {
          SharedPreferences prefs = devicePreferences.get(device.getName());
          if(prefs == null) {
              throw new IllegalArgumentException("Device not registered in DeviceManager: " + device.getName());
          }
          device.readConfiguration(prefs);
        }

        public void writeConfiguration(CaptureDevice device) {
        String config = device.getConfiguration().toJson();

        SharedPreferences prefs = devicePreferences.get(device.getName());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFERENCE_CONFIGURATION, config);
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        editor.apply();
    }

    public Map<String, SharedPreferences> getDevicePreferences() {
        return devicePreferences;
    }

    /**
     * Replaces the name-keyed map without touching the device map, so the two maps can then
     * disagree.
     */
    public void setDevicePreferences(Map<String, SharedPreferences> devicePreferences) {
        this.devicePreferences = devicePreferences;
    }
}
