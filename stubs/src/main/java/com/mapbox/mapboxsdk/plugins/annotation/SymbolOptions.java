// Stands in for the Mapbox Maps SDK, whose native renderer can't run here: the map is plain state.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

/** A symbol to create: its point and its own icon image and rotation. */
public class SymbolOptions {
    private LatLng latLng;
    private String iconImage;
    private Float iconRotate;

    public SymbolOptions withLatLng(LatLng latLng) {
        this.latLng = latLng;
        return this;
    }

    public SymbolOptions withIconImage(String iconImage) {
        this.iconImage = iconImage;
        return this;
    }

    public SymbolOptions withIconRotate(Float iconRotate) {
        this.iconRotate = iconRotate;
        return this;
    }

    /** The symbol as a feature of the manager's source; its properties override the layer's. */
    Feature toFeature() {
        JsonObject properties = new JsonObject();
        properties.addProperty("icon-image", iconImage);
        properties.addProperty("icon-rotate", iconRotate);
        return Feature.fromGeometry(Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude()), properties);
    }
}
