// Stand-in for the GPX parser library (io.ticofab.androidgpxparser), which no Maven registry
// serves: written from this app's calls. One trk element.
package io.ticofab.androidgpxparser.parser.domain;

import java.util.List;

public class Track {

    private final List<TrackSegment> trackSegments;

    public Track(List<TrackSegment> trackSegments) {
        this.trackSegments = trackSegments;
    }

    public List<TrackSegment> getTrackSegments() {
        return trackSegments;
    }
}
