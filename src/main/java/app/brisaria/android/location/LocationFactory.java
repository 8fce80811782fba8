/*
 * Builds an empty Location carrying only the provider name.
 */
package app.brisaria.android.location;

import android.location.Location;

public class LocationFactory {

    public static Location newLocation(String provider){
        return new Location(provider);
    }

}
