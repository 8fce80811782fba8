// Stands in for the Mapbox Maps SDK, whose native renderer can't run here: the map is plain state.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

/** A symbol a SymbolManager created. */
public class Symbol {
    private final Feature feature;

    Symbol(Feature feature) {
        this.feature = feature;
    }

    public LatLng getLatLng() {
        Point point = (Point) feature.geometry();
        return new LatLng(point.latitude(), point.longitude());
    }
}
