/*
 * Holds one nearby image: its key, longitude, latitude and camera angle in degrees.
 */
package app.brisaria.android.sensors;

public class MapImage{
	public String key;
	public double lon;
	public double lat;
	public double ca;

	public MapImage(String key, Double lon, Double lat, Double ca) {
		this.key = key;
		this.lon = lon;
		this.lat = lat;
		this.ca = ca;
	}
}
