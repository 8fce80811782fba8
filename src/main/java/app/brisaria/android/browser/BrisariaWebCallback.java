/*
 * Object handed to a WebView's JavaScript bridge; each annotated method forwards a page call to
 * the ExploreFragment given at construction.
 */
package app.brisaria.android.browser;

import android.webkit.JavascriptInterface;

import app.brisaria.android.tabs.ExploreFragment;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class BrisariaWebCallback {

    ExploreFragment browserActivity;

    public BrisariaWebCallback(ExploreFragment browserActivity) {
        this.browserActivity = browserActivity;
    }

    /**
     * Invoked by JavaScript on the WebView's bridge thread. Sets a marker at the point and zoom,
     * then moves the map to the same coordinates.
     */
    @JavascriptInterface
    public void moveMapTo(double latitude, double longitude, float zoom) {

        browserActivity.setMapMarker(new LatLng(latitude, longitude), zoom);

        browserActivity.moveMapToLocation(new LatLng(latitude, longitude));

    }

    @JavascriptInterface
    public void imageLoaded(String imageId) {
        browserActivity.imageLoaded(imageId);
    }

}
