// Stands in for the Mapbox Maps SDK, whose native renderer can't run here: the map is plain state.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.Style;

/** What activateLocationComponent needs; the stand-in component draws nothing, so nothing is kept. */
public final class LocationComponentActivationOptions {
    public static Builder builder(Context context, Style style) {
        return new Builder();
    }

    public static final class Builder {
        public LocationComponentActivationOptions build() {
            return new LocationComponentActivationOptions();
        }
    }
}
