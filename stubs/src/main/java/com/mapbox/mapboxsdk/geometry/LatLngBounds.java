// Stands in for the Mapbox Maps SDK, whose native renderer can't run here: the map is plain state.
package com.mapbox.mapboxsdk.geometry;

import com.mapbox.mapboxsdk.exceptions.InvalidLatLngBoundsException;

import java.util.ArrayList;
import java.util.List;

/** The smallest latitude/longitude box around some points (no antimeridian wrap). */
public class LatLngBounds {
    private final double latNorth, lonEast, latSouth, lonWest;

    LatLngBounds(double latNorth, double lonEast, double latSouth, double lonWest) {
        this.latNorth = latNorth;
        this.lonEast = lonEast;
        this.latSouth = latSouth;
        this.lonWest = lonWest;
    }

    public double getLatNorth() {
        return latNorth;
    }

    public double getLatSouth() {
        return latSouth;
    }

    public double getLonEast() {
        return lonEast;
    }

    public double getLonWest() {
        return lonWest;
    }

    public static final class Builder {
        private final List<LatLng> latLngs = new ArrayList<>();

        public Builder includes(List<LatLng> latLngs) {
            this.latLngs.addAll(latLngs);
            return this;
        }

        public LatLngBounds build() {
            if (latLngs.size() < 2) {
                throw new InvalidLatLngBoundsException(latLngs.size());
            }
            double north = -90, south = 90, east = -180, west = 180;
            for (LatLng latLng : latLngs) {
                north = Math.max(north, latLng.getLatitude());
                south = Math.min(south, latLng.getLatitude());
                east = Math.max(east, latLng.getLongitude());
                west = Math.min(west, latLng.getLongitude());
            }
            return new LatLngBounds(north, east, south, west);
        }
    }
}
