// Stands in for the Mapbox Maps SDK, whose native renderer can't run here: the map is plain state.
package com.mapbox.mapboxsdk.exceptions;

public class InvalidLatLngBoundsException extends RuntimeException {
    public InvalidLatLngBoundsException(int latLngsListSize) {
        super("Bounds need at least 2 points, got " + latLngsListSize);
    }
}
