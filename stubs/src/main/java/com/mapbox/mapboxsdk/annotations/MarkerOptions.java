// Stands in for the Mapbox Maps SDK, whose native renderer can't run here: the map is plain state.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

/** Builds one Marker; getMarker() is that marker, the one the map shows after addMarker. */
public class MarkerOptions {
    private final Marker marker = new Marker();

    public MarkerOptions position(LatLng position) {
        marker.position = position;
        return this;
    }

    /** The stand-in shows no info window, so the title is not kept. */
    public MarkerOptions title(String title) {
        return this;
    }

    /** The stand-in shows no info window, so the snippet is not kept. */
    public MarkerOptions snippet(String snippet) {
        return this;
    }

    public LatLng getPosition() {
        return marker.position;
    }

    public Marker getMarker() {
        return marker;
    }
}
