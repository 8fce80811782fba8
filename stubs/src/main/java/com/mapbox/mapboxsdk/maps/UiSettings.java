// Stands in for the Mapbox Maps SDK, whose native renderer can't run here: the map is plain state.
package com.mapbox.mapboxsdk.maps;

import android.view.View;

/** Shows or hides the attribution; the gesture switches do nothing, as the stand-in view only knows taps. */
public final class UiSettings {
    private final MapView mapView;

    UiSettings(MapView mapView) {
        this.mapView = mapView;
    }

    public void setAttributionEnabled(boolean enabled) {
        mapView.attributionView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
    }
}
