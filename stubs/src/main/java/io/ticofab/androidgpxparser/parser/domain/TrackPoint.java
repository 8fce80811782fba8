// Stand-in for the GPX parser library (io.ticofab.androidgpxparser), which no Maven registry
// serves: written from this app's calls. One trkpt; a value the file lacks is null.
package io.ticofab.androidgpxparser.parser.domain;

import org.joda.time.DateTime;

/**
 * Stands alone here, whereas the library's TrackPoint extends its Point class, which its WayPoint
 * also extends.
 */
public class TrackPoint {

    private final Double latitude;
    private final Double longitude;
    private final Double elevation;
    private final DateTime time;

    private TrackPoint(Builder builder) {
        latitude = builder.latitude;
        longitude = builder.longitude;
        elevation = builder.elevation;
        time = builder.time;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getElevation() {
        return elevation;
    }

    public DateTime getTime() {
        return time;
    }

    public static class Builder {
        private Double latitude;
        private Double longitude;
        private Double elevation;
        private DateTime time;

        public Builder setLatitude(Double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(Double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setElevation(Double elevation) {
            this.elevation = elevation;
            return this;
        }

        public Builder setTime(DateTime time) {
            this.time = time;
            return this;
        }

        public TrackPoint build() {
            return new TrackPoint(this);
        }
    }
}
