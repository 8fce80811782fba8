/*
 * Reports whether an active network is connected. A missing connectivity service and having no
 * active network both yield false.
 */
package com.brisaria.sdk.internal.upload;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class UploadUtils {
    boolean hasNetworkConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
