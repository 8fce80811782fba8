/*
 * Shows a map fragment that follows the device position and draws a trail of markers. onCreateView
 * inflates the map once and keeps reusing it. Callers then push positions through setLocation,
 * which moves the camera, and addMarker, which extends the trail; reset clears the trail. Each of
 * these defers its work through getMapAsync, so it only runs once the map is ready. The lifecycle
 * overrides forward to the MapView, and onDestroyView releases it, so later setLocation and
 * addMarker calls do nothing.
 */
package app.brisaria.android.activity;

import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.brisaria.R;

import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.exceptions.InvalidAccessTokenException;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import java.util.ArrayList;

/**
 * Fragment showing a map with the current position and a trail of markers joined by lines. It
 * switches between a small bordered frame and full size, and keeps its inflated view until
 * onDestroyView.
 */
public class MapboxMap extends Fragment {
    private static final String TAG = MapboxMap.class.getName();

    private MapView mapView;
    /**
     * Options of the most recently added marker, used as the start of the next line segment; null
     * before the first addMarker and after reset.
     */
    private MarkerOptions lastLocation;
    private IconFactory spriteFactory;
    /**
     * Options of every marker added, in call order; package-visible and emptied by reset.
     */
    ArrayList<MarkerOptions> markers = new ArrayList<>();
    /**
     * Handles to the lines and markers on the map, kept so reset can remove them one by one.
     */
    private ArrayList<Polyline> lines = new ArrayList<>();
    private ArrayList<Marker> placedMarkers = new ArrayList<>();
    /**
     * Parent passed to the last onCreateView; setMaximized resizes this parent's own parent, so it
     * needs onCreateView to have run.
     */
    private ViewGroup container;
    private View view;
    private boolean maximized = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Updated even when the old view is reused, so setMaximized always resizes the current
        // host.
        this.container = container;
        // Returning the kept view preserves the map, its camera and the drawn trail across view
        // recreation until onDestroyView clears it.
        if (this.view != null) {
            return this.view;
        }
        this.view = inflater.inflate(R.layout.map, container, false);

        mapView = (MapView) this.view.findViewById(R.id.mapview);
        mapView.setAccessToken("YOUR_MAPBOX_ACCESS_TOKEN");
        // init twice before the style is set; the second call ignores an invalid access token.
        mapView.onCreate(savedInstanceState);
        try {
            mapView.onCreate(savedInstanceState);
        }catch (InvalidAccessTokenException e) {

        }
        mapView.setStyle("asset://brisaria_mapbox_style.json");
        // Fixed starting camera (zoom 16, bearing 180, tilt 30), used until the first setLocation
        // call replaces it.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(com.mapbox.mapboxsdk.maps.MapboxMap map) {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(56.0, 14.0))
                        .zoom(16)
                        .bearing(180)
                        .tilt(30)
                        .build();
                map.setCameraPosition(cameraPosition);
                map.setMyLocationEnabled(true);
            }

        });

        spriteFactory = IconFactory.getInstance(getContext());

        // On Lollipop and later the map is clipped to its outline; older versions cannot clip, so
        // the border overlay is hidden instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mapView.setClipToOutline(true);
        } else {
            // hide camera_mapview_border
            this.view.findViewById(R.id.camera_mapview_border).setVisibility(View.GONE);
        }
        return this.view;
    }

    /**
     * Centres the camera on the location and zooms out as speed rises: 17 - speed / 10, so 0 m/s
     * gives zoom 17 and 20 m/s gives zoom 15. Bearing is not set, so a null location or a
     * destroyed view makes this a no-op.
     */
    public void setLocation(final Location location) {
        if (location != null && mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(com.mapbox.mapboxsdk.maps.MapboxMap map) {
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(location.getLatitude(), location.getLongitude()))
                            .zoom(17 - location.getSpeed() / 10)
                            .tilt(30)
                            .build();
                    map.setCameraPosition(cameraPosition);
                    map.setMyLocationEnabled(true);
                }

            });
        }
    }

    /**
     * Adds a marker at the location and, from the second call on, a line of width 10 back to the
     * previous marker; three calls leave three markers and two lines.
     */
    public void addMarker(final Location location) {
        if (location != null && mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(com.mapbox.mapboxsdk.maps.MapboxMap map) {
                    MarkerOptions marker = new MarkerOptions()
                            .position(new LatLng(location.getLatitude(), location.getLongitude()))
                            .title("Hello World!")
                            .snippet("Welcome to my marker.");
                    placedMarkers.add(map.addMarker(marker));

                    if (lastLocation != null) {
                        Polyline line = map.addPolyline(new PolylineOptions()
                                .add(marker.getPosition())
                                .add(lastLocation.getPosition())
                                .width(10)
                        );
                        lines.add(line);
                    }
                    // Set after drawing, so the next segment starts from this marker.
                    lastLocation = marker;
                    markers.add(marker);
                }
            });
        }
    }

    /**
     * Removes every placed marker and line and forgets the last position, so the next addMarker
     * starts a new trail with no connecting line. It uses mapView without a null check, so it must
     * be called while the view exists.
     */
    public void reset() {
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(com.mapbox.mapboxsdk.maps.MapboxMap map) {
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

        });
    }

    public boolean isMaximized() {
        return this.maximized;
    }

    /**
     * Stores the flag at once but applies the size change when the map is ready: full size without
     * the border, or a 150 dp square with the border and outline clipping. It needs both container
     * and view from onCreateView.
     */
    public void setMaximized(final boolean maximize) {
        this.maximized = maximize;

        final FrameLayout parent = (FrameLayout) this.container.getParent();
        final ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
        final View border = this.view.findViewById(R.id.camera_mapview_border);

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(com.mapbox.mapboxsdk.maps.MapboxMap map) {
                if (maximize) {
                    // maximize the frame
                    layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    border.setVisibility(View.GONE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mapView.setClipToOutline(false);
                    }
                    parent.requestLayout();
                } else {
                    // set map back to orig size
                    int dp_150 = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics()));
                    layoutParams.height = dp_150;
                    layoutParams.width = dp_150;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mapView.setClipToOutline(true);
                    }
                    border.setVisibility(View.VISIBLE);
                    parent.requestLayout();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The MapView must receive the fragment's resume, pause, save, low-memory and destroy
        // events to manage its own rendering and state.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        if (mapView != null) {
            mapView.onLowMemory();
        }
        super.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        // Clearing mapView makes setLocation and addMarker skip their work after the view is
        // destroyed. Clearing view makes the next onCreateView inflate a new map.
        super.onDestroyView();
        mapView.onDestroy();
        mapView = null;
        this.view = null;
    }
}
