// Stands in for the Mapbox Maps SDK, whose native renderer can't run here: the map is plain state.
package com.mapbox.mapboxsdk.exceptions;

public class InvalidAccessTokenException extends RuntimeException {
    public InvalidAccessTokenException() {
        super("Invalid access token");
    }
}
