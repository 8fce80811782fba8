// Stands in for the Mapbox Maps SDK, whose native renderer can't run here: the map is plain state.
package com.mapbox.mapboxsdk.style.layers;

/** Draws an icon at each point feature of its source. */
public class SymbolLayer extends Layer {
    private final String sourceId;

    public SymbolLayer(String id, String sourceId) {
        super(id);
        this.sourceId = sourceId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public SymbolLayer withProperties(PropertyValue<?>... values) {
        setProperties(values);
        return this;
    }

    public PropertyValue<String> getIconImage() {
        return getProperty("icon-image");
    }

    public PropertyValue<Float> getIconRotate() {
        return getProperty("icon-rotate");
    }

    public PropertyValue<Float> getIconSize() {
        return getProperty("icon-size");
    }
}
