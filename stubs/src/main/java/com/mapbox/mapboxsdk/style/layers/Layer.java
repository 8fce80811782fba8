// Stands in for the Mapbox Maps SDK, whose native renderer can't run here: the map is plain state.
package com.mapbox.mapboxsdk.style.layers;

import java.util.HashMap;
import java.util.Map;

/** A style layer: its id and its properties by name. */
public abstract class Layer {
    private final String id;
    private final Map<String, PropertyValue<?>> properties = new HashMap<>();

    protected Layer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) {
            properties.put(value.name, value);
        }
    }

    /** The property by name; an unset one has a null value. */
    @SuppressWarnings("unchecked")
    <T> PropertyValue<T> getProperty(String name) {
        PropertyValue<?> value = properties.get(name);
        return value != null ? (PropertyValue<T>) value : new PropertyValue<>(name, null);
    }
}
