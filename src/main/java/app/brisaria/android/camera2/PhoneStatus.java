/*
 * Builds a Status snapshot of whether the phone should keep taking pictures, from free disk space
 * at the default image storage path, battery level and temperature, a CPU temperature read via a
 * shell process, and the tilt in CameraActivity's static field. Every getStatus call first reloads
 * thresholds and pause flags from default SharedPreferences. Limit breaches set an error and tilt
 * sets a warning; each check overwrites the message, so when several fail the last one checked is
 * reported.
 */
package app.brisaria.android.camera2;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.util.Log;

import app.brisaria.R;
import app.brisaria.android.StorageUtils;
import app.brisaria.android.activity.CameraActivity;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.activity.Utils;
import app.brisaria.android.capture.Status;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class PhoneStatus {
    private static final String TAG = PhoneStatus.class.getCanonicalName();
    private int batteryThreshold;
    /**
     * Degrees Celsius, compared with the battery temperature after it is divided by ten.
     */
    private static final int BATTERY_TEMPERATURE_THRESHOLD = 60;
    private boolean preventOverheating;
    /**
     * Absolute floor checked in addition to the percentage threshold.
     */
    private static final long HARD_FREE_DISKSPACE_LIMIT_IN_MB = 50L;
    private static final int UPSIDEDOWN_ANGLE = 120;
    // Disk low threshold, will be overridden by SharedPreferences later
    private static int DISK_LOW_THRESHOLD = 0;
    private int tiltMaxInDegress;
    private int angleCapture;
    private boolean pauseOnShake;
    private boolean pauseOnTilt;
    private boolean pausePointingDown;
    private Activity context;
    private long freeDiskSpaceInMB;


    public PhoneStatus(Activity context) {
        this.context = context;
    }

    /**
     * Each setting falls back to a value parsed from a string resource; preventOverheating
     * defaults to false. DISK_LOW_THRESHOLD is static, so this write is seen by every instance.
     */
    private void initFromPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        DISK_LOW_THRESHOLD = prefs.getInt("pref_key_diskspace_threshold",
                Utils.parseStringResourceAsInt(this.context.getResources(), R.string.free_disk_threshold));

        this.pauseOnShake = prefs.getBoolean("pref_key_pause_on_shake",
                Utils.parseStringResourceAsBoolean(this.context.getResources(), R.string.pause_on_shake));
        this.batteryThreshold = prefs.getInt("pref_key_battery_threshold",
                Utils.parseStringResourceAsInt(this.context.getResources(), R.string.low_battery_threshold));
        this.pauseOnTilt = prefs.getBoolean("pref_key_pause_on_tilt",
                Utils.parseStringResourceAsBoolean(this.context.getResources(), R.string.pause_on_tilt));
        this.pausePointingDown = prefs.getBoolean("pref_key_camera_pause_downwards",
                Utils.parseStringResourceAsBoolean(this.context.getResources(), R.string.pause_pointing_down));
        this.tiltMaxInDegress = prefs.getInt("pref_key_max_tilt",
                Utils.parseStringResourceAsInt(this.context.getResources(), R.string.max_tilt));
        this.angleCapture = prefs.getInt("pref_key_capture_compass_change",
                Utils.parseStringResourceAsInt(this.context.getResources(), R.string.capture_compass_change));
        this.preventOverheating = prefs.getBoolean("pref_prevent_overheating", false);
    }

    public Status getStatus() {
        // Reloading here makes preference changes take effect on the next status query.
        this.initFromPreferences();
        Status status = new Status();
        String error = null;
        String warning = null;

        float freeSpacePercentage = 0.0f;
        File dir = new File(StorageUtils.getInstance().getDefaultImageStoragePath(context));
        long usableSpace = dir.getUsableSpace();

        // Integer division truncates to whole mebibytes, e.g. 1.5 GiB usable gives 1536.
        this.freeDiskSpaceInMB = usableSpace / (1024 * 1024);
        long totalDiskSpaceInMB = dir.getTotalSpace() / (1024 * 1024);
        // E.g. 2048 of 16384 MB gives 12.5 percent. A zero total yields NaN or Infinity, neither
        // of which compares below the threshold.
        freeSpacePercentage = (freeDiskSpaceInMB / (float) totalDiskSpaceInMB) * 100f;
        if (freeSpacePercentage < DISK_LOW_THRESHOLD) {
            error = String.format("Less than %s percent free diskspace remaining, not taking more pictures.", DISK_LOW_THRESHOLD);
        }
        // Checked after the percentage test, so its message replaces that one when both apply.
        if (freeDiskSpaceInMB < HARD_FREE_DISKSPACE_LIMIT_IN_MB) {
            error = String.format("Less than the hard limit of %s MB free diskspace remaining, not taking more pictures.", HARD_FREE_DISKSPACE_LIMIT_IN_MB);

        }

        // tilt
        if (CameraActivity.currentTilt > this.tiltMaxInDegress) {
            BrisariaLogger.d(TAG, String.format("Tilting %s, max %s", CameraActivity.currentTilt, this.tiltMaxInDegress));
            // Tilt only warns when pauseOnTilt is off; with it on, tilting produces neither
            // warning nor error here.
            if (!pauseOnTilt) {
                warning = context.getString(R.string.phone_tilted_alert);
            }
        }

        // Fixed limit that still warns beyond 120 degrees when the configured maximum is higher.
        if (CameraActivity.currentTilt > UPSIDEDOWN_ANGLE) {
            BrisariaLogger.d(TAG, String.format("Tilting upside down %s, max %s", CameraActivity.currentTilt, UPSIDEDOWN_ANGLE));
            if (!pauseOnTilt) {
                warning = context.getString(R.string.phone_tilted_alert);
            }
        }


        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver returns the current sticky battery intent without registering
        // anything.
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Android reports battery temperature in degrees Celsius times ten. F.i. 33 degrees is reported as 330.
        float temp = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10f;
        float cpuTemp = getCpuTemp();
        Log.v(TAG, "Battery temperature: " + temp + " CPU Temp " + cpuTemp);
        // E.g. level 45 of scale 100 gives 45.0; if both extras are missing, -1 / -1 gives 100.
        float batteryPercentage = (level / (float) scale) * 100f;
        int batteryPercentageInt = (int) batteryPercentage;
        if (batteryPercentage < this.batteryThreshold) {
            error = "Battery level less than " + batteryThreshold + "%, not taking more pictures.";
        }

        // Only applies when preventOverheating is set; being checked after the battery level, its
        // message wins when both fail.
        if (temp >= BATTERY_TEMPERATURE_THRESHOLD && preventOverheating) {
            error = "Battery temperature higher then " + BATTERY_TEMPERATURE_THRESHOLD + ", not taking more pictures.";
        }
        long freeDiskSpaceInGB = freeDiskSpaceInMB / 1024;
        // The int cast binds before the division, so this equals the whole-gigabyte figure.
        int remainingPictures = (int) freeDiskSpaceInMB / 1024;
        status.setRemainingPictures(remainingPictures);
        status.setRemainingStorageInGB(freeDiskSpaceInGB);
        status.setBatteryLevel(batteryPercentageInt);
        // A missing temperature extra becomes -0.1, and getCpuTemp returns 0 on failure, so
        // neither case sets a temperature.
        if (temp > 0) {
            status.setBatteryTemperature(temp);
        }
        if (cpuTemp > 0) {
            status.setCpuTemperature(cpuTemp);
        }
        status.setError(error);
        status.setWarning(warning);
        return status;
    }

    public boolean isPausePointingDown() {
        return this.pausePointingDown;
    }

    public void setPausePointingDown(boolean pausePointingDown) {
        this.pausePointingDown = pausePointingDown;
    }

    /**
     * Reads the first line of the thermal zone file through a cat process as millidegrees and
     * divides by 1000, e.g. 42000 gives 42.0; no output or any exception gives 0. The process is
     * destroyed in every case.
     */
    public float getCpuTemp() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("cat sys/class/thermal/thermal_zone0/temp");
            process.waitFor();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            if (line != null) {
                float temp = Float.parseFloat(line);
                return temp / 1000.0f;
            } else {
                return 0.0f;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0f;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
