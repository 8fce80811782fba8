// Stands in for the Mapbox Maps SDK, whose native renderer can't run here: the map is plain state.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.annotations.Annotation;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The map of a MapView: camera, style, click listeners and annotations kept as plain state. */
public final class MapboxMap {
    private static final double MAX_ZOOM = 22;
    final MapView view;
    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();
    private final UiSettings uiSettings;
    private final LocationComponent locationComponent = new LocationComponent();
    private final Projection projection = new Projection(this);
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private Style style;

    MapboxMap(MapView view) {
        this.view = view;
        this.uiSettings = new UiSettings(view);
    }

    public interface OnMapClickListener {
        /** Returns true when the click is consumed, so later listeners don't get it. */
        boolean onMapClick(@NonNull LatLng point);
    }

    /** Loads the style (nothing to fetch here) and calls back on the main looper, like a real load. */
    public void setStyle(String uri, Style.OnStyleLoaded callback) {
        Style loading = new Style(uri);
        new Handler(Looper.getMainLooper()).post(() -> {
            style = loading;
            view.invalidate();
            if (callback != null) {
                callback.onStyleLoaded(loading);
            }
        });
    }

    public void setStyle(String uri) {
        setStyle(uri, null);
    }

    /** The loaded style, or null before the first style has loaded. */
    public Style getStyle() {
        return style;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Moves the camera; the values the position leaves unset stay as they are. */
    public void setCameraPosition(CameraPosition position) {
        CameraPosition old = cameraPosition;
        cameraPosition = new CameraPosition(position.target != null ? position.target : old.target,
                position.zoom >= 0 ? Math.min(position.zoom, MAX_ZOOM) : old.zoom,
                position.tilt >= 0 ? position.tilt : old.tilt,
                position.bearing >= 0 ? position.bearing : old.bearing);
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        setCameraPosition(update.getCameraPosition(this));
    }

    /** Centres the bounds and takes the largest zoom at which they fit the view less the padding. */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double[] northWest = Projection.world(new LatLng(bounds.getLatNorth(), bounds.getLonWest()));
        double[] southEast = Projection.world(new LatLng(bounds.getLatSouth(), bounds.getLonEast()));
        double width = view.getWidth() - padding[0] - padding[2];
        double height = view.getHeight() - padding[1] - padding[3];
        double scale = Math.min(width / Math.max(southEast[0] - northWest[0], 1e-12),
                height / Math.max(southEast[1] - northWest[1], 1e-12)) / Projection.TILE_SIZE;
        return new CameraPosition.Builder()
                .target(Projection.fromWorld((northWest[0] + southEast[0]) / 2, (northWest[1] + southEast[1]) / 2))
                .zoom(scale > 0 ? Math.max(0, Math.log(scale) / Math.log(2)) : 0)
                .build();
    }

    public Projection getProjection() {
        return projection;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public void setMyLocationEnabled(boolean enabled) {
        locationComponent.setLocationComponentEnabled(enabled);
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        clickListeners.add(listener);
    }

    /** A tap on the view at this pixel: the listeners get its coordinates until one consumes it. */
    void onTap(PointF pixel) {
        LatLng point = projection.fromScreenLocation(pixel);
        for (OnMapClickListener listener : new ArrayList<>(clickListeners)) {
            if (listener.onMapClick(point)) {
                return;
            }
        }
    }

    /**
     * The features of the given symbol layers (all layers when none are given), topmost layer
     * first, whose points the projection puts inside the box.
     */
    public List<Feature> queryRenderedFeatures(RectF box, String... layerIds) {
        List<Feature> hits = new ArrayList<>();
        List<Layer> layers = style == null ? new ArrayList<>() : new ArrayList<>(style.layers.values());
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            if (layerIds.length > 0 && !Arrays.asList(layerIds).contains(layer.getId())) {
                continue;
            }
            for (Feature feature : featuresOf(layer)) {
                PointF pixel = projection.toScreenLocation(latLngOf(feature));
                if (box.contains(pixel.x, pixel.y)) {
                    hits.add(feature);
                }
            }
        }
        return hits;
    }

    /** The point features of a symbol layer's GeoJSON source: what the layer draws. */
    List<Feature> featuresOf(Layer layer) {
        List<Feature> features = new ArrayList<>();
        if (layer instanceof SymbolLayer) {
            GeoJsonSource source = style.getSourceAs(((SymbolLayer) layer).getSourceId());
            for (Feature feature : source == null ? new ArrayList<Feature>() : source.getFeatures()) {
                if (feature.geometry() instanceof Point) {
                    features.add(feature);
                }
            }
        }
        return features;
    }

    static LatLng latLngOf(Feature feature) {
        Point point = (Point) feature.geometry();
        return new LatLng(point.latitude(), point.longitude());
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = options.getMarker();
        marker.setMapboxMap(this);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = options.getPolyline();
        polyline.setMapboxMap(this);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public void removeAnnotation(Annotation annotation) {
        markers.remove(annotation);
        polylines.remove(annotation);
        view.invalidate();
    }

    /** Removes every marker and polyline. */
    public void clear() {
        markers.clear();
        polylines.clear();
        view.invalidate();
    }
}
