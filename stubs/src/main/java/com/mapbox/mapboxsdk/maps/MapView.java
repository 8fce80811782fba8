// Stands in for the Mapbox Maps SDK, whose native renderer can't run here: the map is plain state.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;

/**
 * A plain view for a map: a background colour with the symbols, markers and lines of its
 * MapboxMap drawn at their projected pixels, a tap goes to the map's click listeners, and it
 * holds the logo, attribution and compass children that callers look up by id.
 */
public class MapView extends FrameLayout {
    private final MapboxMap map = new MapboxMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final ImageView attributionView;
    private boolean destroyed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(0xEE, 0xEB, 0xE4));
        ImageView logoView = addChild("logoView", Gravity.BOTTOM | Gravity.START);
        attributionView = addChild("attributionView", Gravity.BOTTOM | Gravity.START);
        ((LayoutParams) attributionView.getLayoutParams()).leftMargin = dp(92);
        addChild("compassView", Gravity.TOP | Gravity.END);
        logoView.setMinimumWidth(dp(84));
    }

    private ImageView addChild(String idName, int gravity) {
        ImageView child = new ImageView(getContext());
        child.setId(getResources().getIdentifier(idName, "id", getContext().getPackageName()));
        child.setMinimumHeight(dp(20));
        child.setMinimumWidth(dp(20));
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity);
        params.setMargins(dp(4), dp(4), dp(4), dp(4));
        addView(child, params);
        return child;
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Hands the map to the callback on the main looper, as the map is ready asynchronously. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed) {
                callback.onMapReady(map);
            }
        });
    }

    public void setStyle(String uri) {
        getMapAsync(mapboxMap -> mapboxMap.setStyle(uri));
    }

    public void setAccessToken(String accessToken) {
    }

    /**
     * These lifecycle calls, through onSaveInstanceState, do nothing in this stub, unlike the
     * SDK's MapView, which drives its renderer and saves camera state on them.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        destroyed = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each ACTION_UP is a tap here, even after a drag, and no gesture moves the camera, unlike
        // the SDK's pan and pinch handling.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            map.onTap(new PointF(event.getX(), event.getY()));
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // No map tiles are drawn in this stub, only lines, markers and symbols over a flat colour.
        Projection projection = map.getProjection();
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline line : map.polylines) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(dp(line.getWidth()));
            PointF last = null;
            for (LatLng latLng : line.getPoints()) {
                PointF next = projection.toScreenLocation(latLng);
                if (last != null) {
                    canvas.drawLine(last.x, last.y, next.x, next.y, paint);
                }
                last = next;
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(0x30, 0x60, 0xD0));
        for (Marker marker : map.markers) {
            PointF pixel = projection.toScreenLocation(marker.getPosition());
            canvas.drawCircle(pixel.x, pixel.y, dp(5), paint);
        }
        Style style = map.getStyle();
        for (Layer layer : style == null ? new Layer[0] : style.layers.values().toArray(new Layer[0])) {
            for (Feature feature : map.featuresOf(layer)) {
                drawSymbol(canvas, style, (SymbolLayer) layer, feature, projection.toScreenLocation(MapboxMap.latLngOf(feature)));
            }
        }
    }

    /** The icon (a feature's own "icon-image"/"icon-rotate" before the layer's), rotated and sized. */
    private void drawSymbol(Canvas canvas, Style style, SymbolLayer layer, Feature feature, PointF pixel) {
        String image = feature.hasNonNullValueForProperty("icon-image")
                ? feature.getStringProperty("icon-image") : layer.getIconImage().getValue();
        Float rotate = feature.hasNonNullValueForProperty("icon-rotate")
                ? (Float) feature.getNumberProperty("icon-rotate").floatValue() : layer.getIconRotate().getValue();
        Float size = layer.getIconSize().getValue();
        Bitmap icon = image == null ? null : style.images.get(image);
        canvas.save();
        canvas.rotate(rotate == null ? 0 : rotate, pixel.x, pixel.y);
        canvas.scale(size == null ? 1 : size, size == null ? 1 : size, pixel.x, pixel.y);
        if (icon != null) {
            canvas.drawBitmap(icon, pixel.x - icon.getWidth() / 2f, pixel.y - icon.getHeight() / 2f, null);
        } else {
            // A missing icon image still gives a dot here, where the SDK draws no icon.
            canvas.drawCircle(pixel.x, pixel.y, dp(4), paint);
        }
        canvas.restore();
    }
}
