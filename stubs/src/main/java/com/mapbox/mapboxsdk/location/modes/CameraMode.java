// Stands in for the Mapbox Maps SDK, whose native renderer can't run here: the map is plain state.
package com.mapbox.mapboxsdk.location.modes;

/** How the camera follows the device location. */
public final class CameraMode {
    public static final int NONE = 0;
    public static final int TRACKING = 1;

    private CameraMode() {
    }
}
