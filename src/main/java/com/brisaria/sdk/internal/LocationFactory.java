package com.brisaria.sdk.internal;

import android.location.Location;

class LocationFactory {

    /***
     *
     * @param provider of the Location
     * @return a new Location object
     */
    public static Location newLocation(String provider) {
            // Returns a new Location with only the provider set. Its coordinates start at zero.
            return new Location(provider);
    }
}
