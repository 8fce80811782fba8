// Stand-in for the GPX parser library (io.ticofab.androidgpxparser), which no Maven registry
// serves: written from this app's calls. Reads the trk/trkseg/trkpt tree of a GPX document
// (lat/lon attributes, ele, ISO-8601 time) and skips every other element (metadata, extensions...).
package io.ticofab.androidgpxparser.parser;

import android.util.Xml;

import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.Track;
import io.ticofab.androidgpxparser.parser.domain.TrackPoint;
import io.ticofab.androidgpxparser.parser.domain.TrackSegment;

import org.joda.time.format.ISODateTimeFormat;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GPXParser {

    public Gpx parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "gpx");
            List<Track> tracks = new ArrayList<>();
            while (nextChild(parser)) {
                // Only trk elements are read; waypoints and routes are skipped here, whereas the
                // library also parses wpt and rte into the Gpx it returns.
                if (parser.getName().equals("trk")) {
                    tracks.add(readTrack(parser));
                } else {
                    skip(parser);
                }
            }
            return new Gpx(tracks);
        } finally {
            in.close();
        }
    }

    private Track readTrack(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<TrackSegment> segments = new ArrayList<>();
        while (nextChild(parser)) {
            if (parser.getName().equals("trkseg")) {
                List<TrackPoint> points = new ArrayList<>();
                while (nextChild(parser)) {
                    if (parser.getName().equals("trkpt")) {
                        points.add(readPoint(parser));
                    } else {
                        skip(parser);
                    }
                }
                segments.add(new TrackSegment(points));
            } else {
                skip(parser);
            }
        }
        return new Track(segments);
    }

    private TrackPoint readPoint(XmlPullParser parser) throws XmlPullParserException, IOException {
        TrackPoint.Builder point = new TrackPoint.Builder()
                .setLatitude(Double.valueOf(parser.getAttributeValue(null, "lat")))
                .setLongitude(Double.valueOf(parser.getAttributeValue(null, "lon")));
        while (nextChild(parser)) {
            if (parser.getName().equals("ele")) {
                point.setElevation(Double.valueOf(parser.nextText().trim()));
            } else if (parser.getName().equals("time")) {
                point.setTime(ISODateTimeFormat.dateTimeParser().withOffsetParsed()
                        .parseDateTime(parser.nextText().trim()));
            } else {
                skip(parser);
            }
        }
        return point.build();
    }

    /** Moves to the next child start tag of the current element; false at the element's end tag. */
    private boolean nextChild(XmlPullParser parser) throws XmlPullParserException, IOException {
        int event;
        do {
            event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of GPX document");
            }
        } while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_TAG);
        return event == XmlPullParser.START_TAG;
    }

    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        for (int depth = 1; depth > 0; ) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of GPX document");
            }
        }
    }
}
