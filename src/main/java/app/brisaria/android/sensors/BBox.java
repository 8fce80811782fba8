/*
 * Holds an axis-aligned latitude/longitude box and the images fetched for it, keyed by image key.
 */
package app.brisaria.android.sensors;

import java.util.HashMap;
import java.util.Map;

public class BBox {
	private final double min_lat;
	private final double max_lat;
	private final double min_lon;
	private final double max_lon;
	public final Map<String, MapImage> imageCache = new HashMap<>();

	public BBox(double min_lat, double max_lat, double min_lon, double max_lon) {
		this.min_lat = min_lat;
		this.max_lat = max_lat;
		this.min_lon = min_lon;
		this.max_lon = max_lon;
	}

	public boolean containsPoint(double lat, double lon) {
		// Edges count as inside: with max_lat 1.02, a point at lat 1.02 is contained.
		return !(this.min_lat > lat || this.max_lat < lat) && !(this.min_lon > lon || this.max_lon < lon);
	}
}
