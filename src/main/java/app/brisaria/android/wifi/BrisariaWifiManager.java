/*
 * Wraps the platform WifiManager to scan for networks, filter scan results by SSID, and join a
 * network by name and pre-shared key, while listening for scan and supplicant broadcasts. onResume
 * registers this receiver and onPause unregisters it and forgets the networks that connect has
 * recorded. scan stores the listener that onReceive later calls with fresh results. connect adds,
 * enables and reconnects a network, throwing WifiException at the first step that fails, and
 * records the configuration so a later call for the same SSID can return early.
 */
package app.brisaria.android.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.brisaria.android.activity.BrisariaLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrisariaWifiManager extends BroadcastReceiver {
    private static final String TAG = BrisariaWifiManager.class.getCanonicalName();

    private final Context context;
    private final WifiManager wifiManager;
    /**
     * Set by scan and null until then; onReceive skips scan results while it is null.
     */
    private WifiListener wifiListener;
    /**
     * Maps each SSID, unquoted as the caller gave it, to the configuration that connect added for
     * it; cleared in onPause.
     */
    private Map<String, WifiConfiguration> connected = new HashMap<String, WifiConfiguration>();

    public BrisariaWifiManager(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }
        this.context = context;

        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            throw new IllegalArgumentException("No Wifimanager");
        }
    }

    public void onResume() {
        BrisariaLogger.d(TAG, "onResume()");
        IntentFilter filter = new IntentFilter();

        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

        // Must come before onPause, since unregisterReceiver throws IllegalArgumentException for a
        // receiver that is not registered.
        context.registerReceiver(this, filter);
    }

    public void onPause() {
        context.unregisterReceiver(this);
        // After this, the next connect to an SSID adds the network again instead of returning
        // early.
        connected.clear();
    }

    public void scan(final WifiListener wifiListener) throws WifiException {
        BrisariaLogger.d(TAG, "scan()");
        // Wi-Fi is switched on and the listener field is overwritten before the null check, so a
        // null argument still enables Wi-Fi and drops any earlier listener.
        turnOnWifi();
        this.wifiListener = wifiListener;
        if (wifiListener == null) {
            throw new IllegalArgumentException("WifiListener is null");
        }
        // startScan only requests a scan; results come later through SCAN_RESULTS_AVAILABLE_ACTION
        // in onReceive.
        if (!wifiManager.startScan()) {
            throw new WifiException(WifiException.Error.COULD_NOT_SCAN);
        }
    }

    private void turnOnWifi() {
        if (!wifiManager.isWifiEnabled()) {
            // The result of the enable request is not checked here.
            wifiManager.setWifiEnabled(true);
        }
    }

    public List<ScanResult> getScanResults() {
        return wifiManager.getScanResults();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        BrisariaLogger.d(TAG, "Action: " + intent.getAction());
        switch (intent.getAction()) {
            case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                // scan results may arrive before scan() has set a listener
                if (wifiListener != null) {
                    wifiListener.onScanResult(wifiManager.getScanResults());
                }
                break;
            case WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION:
                // Reads false when the extra is absent.
                final boolean connected = intent.getBooleanExtra(
                        WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                handleConnectionChange(connected);
                break;
            case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
                final SupplicantState supplicantState = intent.getParcelableExtra(
                        WifiManager.EXTRA_NEW_STATE);
                handleStateChange(supplicantState);
                break;
            default:
                BrisariaLogger.d(TAG, "No implementation for: " + intent.getAction());
        }
    }

    private void handleConnectionChange(final boolean connected) {
        BrisariaLogger.d(TAG, "handleConnectionChange() " + connected);
        wifiManager.getConnectionInfo();

    }

    private void handleStateChange(final SupplicantState supplicantState) {
        BrisariaLogger.d(TAG, "handleStateChange() " + supplicantState);
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // Only COMPLETED is acted on, and only by logging the BSSID of the current connection;
        // every other state is ignored.
        switch (supplicantState) {
            case COMPLETED:
                final String connectedTo = "Connected to " + wifiInfo.getBSSID();
                BrisariaLogger.d(TAG, connectedTo);
                break;
        }
    }


    /**
     * Keeps each result whose SSID contains ssid as a substring, in input order. For example, with
     * ssid "cam" and ignoreCase true, both sides are upper-cased, so "CAM-01" and "MyCamera" both
     * pass.
     */
    public static List<ScanResult> filterScanResultBySSID(final List<ScanResult> results,
                                                          final String ssid, final boolean ignoreCase) {
        String toCheck = ssid;
        if (ignoreCase) {
            toCheck = toCheck.toUpperCase();
        }
        List<ScanResult> filtered = new ArrayList<ScanResult>();
        for (ScanResult r : results) {
            String ssid2 = r.SSID;
            if (ignoreCase) {
                ssid2 = ssid2.toUpperCase();
            }
            if (ssid2.contains(toCheck)) {
                filtered.add(r);
            }
        }
        return filtered;
    }


    public void connect(final String ssid, final String wifiPassword) throws WifiException {

        turnOnWifi();

        final WifiConfiguration wifiConfig = new WifiConfiguration();

        // The platform expects the SSID and passphrase in double quotes, so MyNet is stored as
        // "MyNet" with the quotes included.
        wifiConfig.SSID = String.format("\"%s\"", ssid);
        wifiConfig.preSharedKey = String.format("\"%s\"", wifiPassword);

        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Returns early only if this instance already connected to ssid and the current
        // connection's SSID equals the stored quoted SSID; getSSID reports a UTF-8 name in quotes,
        // which is why the quoted form is compared.
        if (getConfiguration(ssid) != null && wifiInfo.getSSID().equals(getConfiguration(ssid).SSID)) {
            BrisariaLogger.d(TAG, "Already connected to " + ssid + " with network config " + getConfiguration(ssid));
            return;
        } else {
            BrisariaLogger.d(TAG, String.format("Trying to connect to SSID %s",
                    wifiConfig.SSID));
        }

        // addNetwork returns the new network id, or -1 on failure.
        final int networkId = wifiManager.addNetwork(wifiConfig);
        if (networkId == -1) {
            throw new WifiException(WifiException.Error.COULD_NOT_ADD_NETWORK, ssid);
        }

        // false for disableOthers, so other configured networks are left enabled.
        if (!wifiManager.enableNetwork(networkId, false)) {
            throw new WifiException(WifiException.Error.COULD_NOT_ENABLE_NETWORK,
                    Integer.toString(networkId));
        }

        if (!wifiManager.reconnect()) {
            throw new WifiException(WifiException.Error.COULD_NOT_CONNECT);
        }
        // Recorded only after add, enable and reconnect have all succeeded, keyed by the unquoted
        // SSID.
        connected.put(ssid, wifiConfig);
        BrisariaLogger.d(TAG, "Connected to " + ssid + " with network id " + networkId);
    }

    public WifiConfiguration getConfiguration(final String ssid) {
        return connected.get(ssid);
    }

    public interface WifiListener {
        void onScanResult(List<ScanResult> results);
        void onCompleted(String BSSID);
    }
}
