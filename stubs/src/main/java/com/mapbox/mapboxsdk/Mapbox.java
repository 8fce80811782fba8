// Stands in for the Mapbox Maps SDK, whose native renderer can't run here: the map is plain state.
package com.mapbox.mapboxsdk;

import android.content.Context;

/** Keeps the access token; the stand-in map loads nothing over the network, so nothing reads it. */
public final class Mapbox {
    private static final Mapbox INSTANCE = new Mapbox();
    private static String accessToken;

    public static Mapbox getInstance(Context context, String token) {
        accessToken = token;
        return INSTANCE;
    }

    public static String getAccessToken() {
        return accessToken;
    }
}
