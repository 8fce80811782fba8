// Stands in for the Mapbox Maps SDK, whose native renderer can't run here: the map is plain state.
package com.mapbox.mapboxsdk.location.modes;

/** How the device location is drawn. */
public final class RenderMode {
    public static final int NORMAL = 0;
    public static final int COMPASS = 1;

    private RenderMode() {
    }
}
