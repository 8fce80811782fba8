/*
 * Acquires and releases the full-mode Wi-Fi lock and the partial CPU wake lock that keep the
 * network and processor up while BrisariaUploadService uploads. Release drops only locks that are
 * currently held, so repeated release calls do nothing.
 */
package com.brisaria.sdk.internal.upload;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.brisaria.sdk.internal.BrisariaLogger;

/**
 * Holds the Wi-Fi lock and the CPU wake lock used during uploads.
 */
class ResourcesManager {
    private static final String TAG = ResourcesManager.class.getName();
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private Context context;

    public ResourcesManager(Context context) {
        this.context = context;

    }

    public void releaseWifiAndPowerLock() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
            BrisariaLogger.d(TAG, "Wifi Lock Released");
        }

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            BrisariaLogger.d(TAG, "Wake Lock Released");
        }

    }

    /**
     * Acquires the Wi-Fi lock and a partial CPU wake lock
     */
    public void aquireWifiAndPowerLock() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        // Each call creates new lock objects and replaces the fields, so release acts on the most
        // recent pair.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
        wifiLock.acquire();
        BrisariaLogger.d(TAG, "Wifi Lock Aquired");

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // A partial wake lock keeps the CPU running while the screen is allowed to turn off.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wakeLock.acquire();
        BrisariaLogger.d(TAG, "CPU Lock Aquired");
    }


}
