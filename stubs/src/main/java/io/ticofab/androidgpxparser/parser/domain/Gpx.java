// Stand-in for the GPX parser library (io.ticofab.androidgpxparser), which no Maven registry
// serves: written from this app's calls. The tracks of one GPX document.
package io.ticofab.androidgpxparser.parser.domain;

import java.util.List;

public class Gpx {

    private final List<Track> tracks;

    public Gpx(List<Track> tracks) {
        this.tracks = tracks;
    }

    public List<Track> getTracks() {
        return tracks;
    }
}
