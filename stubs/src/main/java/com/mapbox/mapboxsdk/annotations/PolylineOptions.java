// Stands in for the Mapbox Maps SDK, whose native renderer can't run here: the map is plain state.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

/** Builds one Polyline, the one the map shows after addPolyline. */
public class PolylineOptions {
    private final Polyline polyline = new Polyline();

    public PolylineOptions add(LatLng point) {
        polyline.points.add(point);
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            add(point);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        polyline.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        polyline.width = width;
        return this;
    }

    public Polyline getPolyline() {
        return polyline;
    }
}
