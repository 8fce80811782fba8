package com.brisaria.sdk.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * SDK helpers.
 */
public class Utils {

    /**
     * The client id that the app declares in its manifest meta-data
     * "com.brisaria.sdk.BrisariaClientId"; null when it declares none.
     */
    public static String getAppClientId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("com.brisaria.sdk.BrisariaClientId");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
