// Stands in for the Mapbox Maps SDK, whose native renderer can't run here: the map is plain state.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Web-Mercator conversion between coordinates and view pixels: the camera target sits at the view
 * centre and the world is 512 px wide at zoom 0, doubling per zoom level (bearing and tilt ignored).
 */
public class Projection {
    static final double TILE_SIZE = 512;
    private static final double MAX_LATITUDE = 85.05112878;
    private final MapboxMap map;

    Projection(MapboxMap map) {
        this.map = map;
    }

    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition camera = map.getCameraPosition();
        double scale = TILE_SIZE * Math.pow(2, camera.zoom);
        double[] point = world(latLng), center = world(camera.target);
        return new PointF((float) ((point[0] - center[0]) * scale + map.view.getWidth() / 2.0),
                (float) ((point[1] - center[1]) * scale + map.view.getHeight() / 2.0));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double scale = TILE_SIZE * Math.pow(2, camera.zoom);
        double[] center = world(camera.target);
        return fromWorld(center[0] + (point.x - map.view.getWidth() / 2.0) / scale,
                center[1] + (point.y - map.view.getHeight() / 2.0) / scale);
    }

    /** The point in world units: x and y from 0 to 1, from the west and the north edge. */
    static double[] world(LatLng latLng) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latLng.getLatitude())));
        return new double[] {(latLng.getLongitude() + 180) / 360,
                (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2};
    }

    static LatLng fromWorld(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }
}
