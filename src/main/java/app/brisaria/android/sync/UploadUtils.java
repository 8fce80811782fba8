/*
 * Both checks read the currently active network through ConnectivityManager and treat a missing
 * manager or no active network as not connected.
 */
package app.brisaria.android.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks made before an upload starts.
 */
public class UploadUtils {

    /**
     * Only static helpers, so there are no instances.
     */
    private UploadUtils() {
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean hasNetworkConnection(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean hasWifiConnection(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A connected network that is not Wi-Fi, such as mobile data, returns false here.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
