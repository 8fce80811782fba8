/*
 * Wraps a Mapbox map so a caller can turn on the device-location layer, center the camera on a
 * location, and lay down a track of markers joined by line segments. The constructor needs both
 * the map view and the map. addMarker then grows the track one point at a time, remembering the
 * previous point so each new point is joined to it. reset removes everything drawn and forgets the
 * previous point, so the next marker starts a new track.
 */
package app.brisaria.android.activity;

import android.content.Context;
import android.location.Location;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.ArrayList;

public class BrisariaMap {

  private static final String TAG = BrisariaMap.class.getName();
  /**
   * Options of every marker added since the last reset, in order; placedMarkers holds the Marker
   * objects the map returned, which are what reset removes from the map.
   */
  ArrayList<MarkerOptions> markers = new ArrayList<>();
  private MapView mapView;
  private MapboxMap mapboxMap;
  /**
   * Previous track point: null before the first marker and after reset, which is how addMarker
   * knows not to draw a segment.
   */
  private MarkerOptions lastLocation;
  private ArrayList<Polyline> lines = new ArrayList<Polyline>();
  private ArrayList<Marker> placedMarkers = new ArrayList<Marker>();

  public BrisariaMap(Context context, final MapboxMap mapboxMap, MapView mapView, Style style,
      boolean locationEnabled) {
    if (mapView == null || mapboxMap == null) {
      throw new IllegalArgumentException(
          "Illegal argument, MapView or MapboxMap is null " + mapView
              + ", " + mapboxMap);
    }
    this.mapView = mapView;
    this.mapboxMap = mapboxMap;
    if (locationEnabled) {
      LocationComponentActivationOptions locationComponentActivationOptions =
          LocationComponentActivationOptions.builder(context, style).build();

      // Get an instance of the component
      LocationComponent locationComponent = mapboxMap.getLocationComponent();

      // Activate with options
      locationComponent.activateLocationComponent(locationComponentActivationOptions);

      // Enable to make component visible
      locationComponent.setLocationComponentEnabled(true);
    }
  }

  public void setLocation(Location location) {
    if (location == null || mapboxMap == null) {
      BrisariaLogger.v(TAG, "Cannot set location, Location or MapboxMap is null: " + location + ", " + mapboxMap);
      return;
    }
    mapboxMap.moveCamera(CameraUpdateFactory
        .newCameraPosition(new CameraPosition.Builder()
            .target(new LatLng(location))
            .tilt(0)
            .build()));
  }

  public void addMarker(Location location) {
    if (location == null || mapView == null) {
      return;
    }
    // Add a marker to the map
    MarkerOptions currentMarker = new MarkerOptions()
        .position(new LatLng(location.getLatitude(), location.getLongitude()))
        .title("Hello World!")
        .snippet("Welcome to my marker.");

    placedMarkers.add(mapboxMap.addMarker(currentMarker));

    // not first one
    if (lastLocation != null) {
      // Example: after three calls the map shows three markers and two segments, first-to-second
      // and second-to-third; the first call draws none.
      Polyline line = mapboxMap.addPolyline(new PolylineOptions()
          .add(currentMarker.getPosition())
          .add(lastLocation.getPosition())
          .width(10));
      lines.add(line);
    }
    lastLocation = currentMarker;
    markers.add(currentMarker);
  }

  public void reset() {
    for (Marker marker : placedMarkers) {
      marker.remove();
    }
    for (Polyline line : lines) {
      line.remove();
    }
    markers.clear();
    placedMarkers.clear();
    lines.clear();
    lastLocation = null;
  }

}
