// Stands in for the Mapbox Maps SDK, whose native renderer can't run here: the map is plain state.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Marker extends Annotation {
    LatLng position;

    public LatLng getPosition() {
        return position;
    }
}
