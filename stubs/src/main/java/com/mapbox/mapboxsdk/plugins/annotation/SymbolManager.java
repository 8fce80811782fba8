// Stands in for the Mapbox Maps SDK, whose native renderer can't run here: the map is plain state.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.List;

/** Keeps its symbols as the features of a GeoJSON source with a symbol layer of its own in the style. */
public class SymbolManager {
    private static int count;
    private final MapView mapView;
    private final GeoJsonSource source;
    private final List<Feature> features = new ArrayList<>();

    public SymbolManager(MapView mapView, MapboxMap mapboxMap, Style style) {
        this.mapView = mapView;
        String id = "symbol-manager-" + count++;
        source = new GeoJsonSource(id + "-source");
        style.addSource(source);
        style.addLayer(new SymbolLayer(id + "-layer", source.getId()));
    }

    public Symbol create(SymbolOptions options) {
        Feature feature = options.toFeature();
        features.add(feature);
        source.setGeoJson(FeatureCollection.fromFeatures(features));
        mapView.invalidate();
        return new Symbol(feature);
    }
}
