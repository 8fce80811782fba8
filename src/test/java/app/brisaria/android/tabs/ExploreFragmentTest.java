/*
 * Drives the Explore tab and the photo detail from the main activity against images and comments
 * created through ServerData and the test server. Links are opened with openUri, and the viewer
 * WebView's load is finished by hand through its WebViewClient. The scripts the app then sends are
 * read back as the shadow's last loaded URL, and page-side calls are made directly on the
 * JavaScript interfaces the app registered. Map state is checked on the Mapbox map: camera target,
 * style, and the current-position layer and its source. Comments and the nearest-image query are
 * checked against the server's own answers.
 */
package app.brisaria.android.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.brisaria.R;
import app.brisaria.android.activity.TabbedMainActivity;
import app.brisaria.android.browser.BrisariaWebCallback;
import app.brisaria.android.browser.GeocoderAutoCompleteViewBrisaria;
import app.brisaria.testsupport.TestServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Explore tab and the photo detail, from the main screen, on images and comments stored
 * through the server. The viewer page's JavaScript does not run here: where the page would call
 * the app back, the test makes the same calls on the bridges the app registered.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class ExploreFragmentTest {

    /**
     * Every image here is uploaded at this point with heading 135 degrees, which the server
     * returns as the image's ca field.
     */
    private static final double LAT = 59.9139, LON = 10.7522, HEADING = 135;

    /**
     * Starts the app as the given user, opens the link, and runs the main looper's pending work so
     * the navigation it queued has happened before the test goes on.
     */
    private TabbedMainActivity openPhoto(ServerData.User me, String link) {
        TabbedMainActivity activity = ServerData.startApp(me);
        activity.openUri(Uri.parse(link));
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * findViewById on the activity returns the first view with this id in the whole hierarchy.
     */
    private static WebView viewer(TabbedMainActivity activity) {
        return activity.findViewById(R.id.mapjs);
    }

    /** What the page does once it has shown an image: owner, map position and heading, key. */
    private static void pageShows(WebView web, String key, String owner) {
        Object usernames = shadowOf(web).getJavascriptInterface("UsernameCallback");
        ((ExploreFragment) usernames).setCurrentImageUsername(owner);
        BrisariaWebCallback page = (BrisariaWebCallback) shadowOf(web).getJavascriptInterface("BrisariaWebCallback");
        page.moveMapTo(LAT, LON, (float) HEADING);
        page.imageLoaded(key);
    }

    /**
     * Calls the WebViewClient's onPageFinished with the browse page as if the viewer had loaded;
     * this throws NullPointerException if the app has not set a client yet.
     */
    private static void pageLoaded(WebView web) {
        shadowOf(web).getWebViewClient().onPageFinished(web, ExploreFragment.BROWSE_HTML);
    }

    /**
     * The shadow records loadUrl calls, javascript: scripts included, so this is the latest page
     * or script the app gave the viewer.
     */
    private static String lastScript(WebView web) {
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void showsTheImageOfALinkAndFollowsItOnTheMap() {
        ServerData.User owner = ServerData.signUp("owner");
        // Two images 0.001 degrees of latitude apart, so the second is the nearest to a point just
        // north of the first.
        List<String> keys = ServerData.upload(owner, new double[]{LAT, LON, HEADING}, new double[]{LAT + 0.001, LON, HEADING});
        TabbedMainActivity activity = ServerData.startApp(owner);
        Object tab = ServerData.shown(activity);
        activity.openUri(Uri.parse("https://www.brisaria.com/photo/" + keys.get(0)));
        // Runs main-looper tasks one at a time and stops as soon as the detail has replaced the
        // tab, so the last loaded URL is still the viewer page the detail first loaded, before any
        // script.
        while (ServerData.shown(activity) == tab) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // the detail's view is made: its viewer page is given the server (the page asks /v3/images/{key})
        WebView web = ServerData.shown(activity).getView().findViewById(R.id.mapjs);
        // The page URL carries the server as query parameters: api is the base plus /v3, images is
        // the base itself.
        Uri page = Uri.parse(lastScript(web));
        assertEquals(TestServer.start() + "/v3", page.getQueryParameter("api"));
        assertEquals(TestServer.start(), page.getQueryParameter("images"));
        ShadowLooper.idleMainLooper();
        // Reading the image straight from the server gives the owner key, heading, key and
        // username the page would have received.
        JsonObject image = ServerData.call("GET", "/v3/images/" + keys.get(0) + "?client_id=brisaria-android", null, null).getAsJsonObject();
        assertEquals(owner.key, image.get("user_key").getAsString());
        assertEquals(HEADING, image.get("ca").getAsDouble(), 1e-9);
        pageLoaded(web);
        // Once the page reports it has loaded, the app must tell it to show the linked key.
        ServerData.awaitScript(web, "javascript:mly.moveToKey('" + keys.get(0) + "')");

        // Plays the page's answer with the server's values, which must move the map to LAT, LON
        // and set the heading.
        pageShows(web, image.get("key").getAsString(), image.get("username").getAsString());
        MapboxMap map = ServerData.map(activity.findViewById(R.id.mapboxMap));
        // The layer lives in the style, so the style is awaited before it.
        ServerData.await(() -> map.getStyle() != null && map.getStyle().getLayer(ExploreFragment.CURRENT_POS_LAYER) != null);
        assertEquals(LAT, map.getCameraPosition().target.getLatitude(), 1e-9);
        assertEquals(LON, map.getCameraPosition().target.getLongitude(), 1e-9);
        SymbolLayer marker = (SymbolLayer) map.getStyle().getLayer(ExploreFragment.CURRENT_POS_LAYER);
        // The marker's icon rotation carries the image heading.
        assertEquals(HEADING, marker.getIconRotate().getValue(), 1e-6);
        Point at = (Point) ((GeoJsonSource) map.getStyle().getSource(ExploreFragment.CURRENT_POS)).getFeatures().get(0).geometry();
        assertEquals(LAT, at.latitude(), 1e-9);

        // a tap on the map asks the viewer for the image closest to the tapped point
        MapView mapView = activity.findViewById(R.id.mapboxMap);
        // A lone ACTION_UP at the view's centre serves as the tap; because the camera is centred
        // on LAT, LON, the tapped point is that position.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, mapView.getWidth() / 2f, mapView.getHeight() / 2f, 0));
        // The numbers may come in scientific notation, hence E in the character class; the
        // trailing .* allows whatever follows the call.
        Matcher closeTo = Pattern.compile("javascript:mly\\.moveCloseTo\\(([-0-9.E]+), ([-0-9.E]+)\\).*").matcher(lastScript(web));
        assertTrue(lastScript(web), closeTo.matches());
        assertEquals(LAT, Double.parseDouble(closeTo.group(1)), 1e-6);
        assertEquals(LON, Double.parseDouble(closeTo.group(2)), 1e-6);
        // the page asks for the stored image nearest to a point: closeto=lon,lat
        JsonArray near = ServerData.call("GET", "/v3/images?closeto=" + LON + "," + (LAT + 0.0009) + "&limit=1", null, null).getAsJsonArray();
        assertEquals(1, near.size());
        assertEquals(keys.get(1), near.get(0).getAsJsonObject().get("key").getAsString());
        ServerData.png(activity, "explore-photo");
    }

    @Test
    public void mapTakesTheStyleSettingAndTheLastPosition() {
        ServerData.User me = ServerData.signUp("mapper");
        // commit writes synchronously, so the stored position is there when the app starts and
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_last_map_location", "{\"latitude\":48.5,\"longitude\":2.25}").commit();
        TabbedMainActivity activity = ServerData.startApp(me);
        MapboxMap map = ServerData.map(activity.findViewById(R.id.mapboxMap));
        // The style and the enabled location component are both awaited before the camera is read.
        ServerData.await(() -> map.getStyle() != null && map.getLocationComponent().isLocationComponentEnabled());
        // The map must load the style constant the fragment defines.
        assertEquals(ExploreFragment.STYLE_BRISARIA, map.getStyle().getUri());
        assertEquals(48.5, map.getCameraPosition().target.getLatitude(), 1e-9);
        assertEquals(2.25, map.getCameraPosition().target.getLongitude(), 1e-9);
        // the first screen shows the map alone
        assertEquals(View.GONE, activity.findViewById(R.id.mapjsWrapper).getVisibility());
        ServerData.png(activity, "explore-tab");
    }

    @Test
    public void readsTheCommentsOfTheImageOldestFirst() {
        ServerData.User owner = ServerData.signUp("owner");
        ServerData.User guest = ServerData.signUp("guest");
        String key = ServerData.upload(owner, new double[]{LAT, LON, HEADING}).get(0);
        // The guest comments before the owner, so oldest first puts the guest's row at index 0;
        // the guest's markdown asterisks must not appear in the shown text.
        ServerData.comment(guest, key, "What a **view**");
        ServerData.comment(owner, key, "Thanks!");
        // Opened through a comment link that names the image by its image_key parameter.
        TabbedMainActivity activity = openPhoto(owner, "https://www.brisaria.com/comment/x?image_key=" + key);
        pageLoaded(viewer(activity));
        ListView list = activity.findViewById(R.id.comment_List);
        // Both the adapter count and the drawn children are awaited, so the rows exist when read.
        ServerData.await(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.commentWrapper).getVisibility());
        assertEquals("2", ((TextView) activity.findViewById(R.id.comment_count)).getText().toString());
        View first = list.getChildAt(0);
        assertEquals(guest.name, ((TextView) first.findViewById(R.id.username)).getText().toString());
        assertEquals("What a view", ((TextView) first.findViewById(R.id.comment)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.date)).getText().length() > 0);
        assertEquals(owner.name, ((TextView) list.getChildAt(1).findViewById(R.id.username)).getText().toString());
        ServerData.png(activity, "explore-comments");
    }

    @Test
    public void postsACommentAsTheSignedInUserAndSendsNoEmptyOne() {
        ServerData.User owner = ServerData.signUp("owner");
        ServerData.User me = ServerData.signUp("visitor");
        String key = ServerData.upload(owner, new double[]{LAT, LON, HEADING}).get(0);
        // The visitor, not the owner, opens the photo, so the posted comment must carry the
        // visitor's name.
        TabbedMainActivity activity = openPhoto(me, "https://www.brisaria.com/map/im/" + key);
        pageLoaded(viewer(activity));
        activity.findViewById(R.id.openComments).performClick();

        EditText field = activity.findViewById(R.id.comment);
        field.setText("Seen it too");
        activity.findViewById(R.id.submit_comment).performClick();
        ListView list = activity.findViewById(R.id.comment_List);
        ServerData.await(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        assertEquals(me.name, ((TextView) list.getChildAt(0).findViewById(R.id.username)).getText().toString());
        // The field is cleared after a successful post.
        ServerData.await(() -> field.getText().length() == 0);

        // the field is empty now: a second tap sends nothing
        activity.findViewById(R.id.submit_comment).performClick();
        // A second of main-looper time lets any request from the empty submit finish before the
        // server is read.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // The server is checked rather than the list: exactly one stored comment, with the posted
        // text and the visitor's name.
        JsonArray stored = ServerData.call("GET", "/v3/images/" + key + "/comments", me.token, null).getAsJsonArray();
        assertEquals(1, stored.size());
        JsonObject comment = stored.get(0).getAsJsonObject();
        assertEquals("Seen it too", comment.get("comment").getAsString());
        assertEquals(me.name, comment.get("username").getAsString());
    }

    @Test
    public void sharesTheLinkOfTheShownImage() {
        ServerData.User owner = ServerData.signUp("owner");
        String key = ServerData.upload(owner, new double[]{LAT, LON, HEADING}).get(0);
        TabbedMainActivity activity = openPhoto(owner, "https://www.brisaria.com/image/" + key);
        activity.findViewById(R.id.share).performClick();
        // The share tap starts a chooser, recorded on the application's shadow, that wraps an
        // ACTION_SEND intent.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the map-image link built from the key, whichever link form opened the
        // photo.
        assertEquals("https://www.brisaria.com/map/im/" + key, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPlaceChosenInTheSearchMovesTheMapAndTheViewer() {
        ServerData.User me = ServerData.signUp("seeker");
        TabbedMainActivity activity = ServerData.startApp(me);
        GeocoderAutoCompleteViewBrisaria search = activity.findViewById(R.id.app_bar_search);
        // Text of the form latitude, longitude is searched as a coordinate, and the viewer is sent
        // moveCloseTo with the same numbers.
        search.setText("46.2044, 6.1432");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ServerData.awaitScript(viewer(activity), "javascript:mly.moveCloseTo(46.2044, 6.1432)");
        MapboxMap map = ServerData.map(activity.findViewById(R.id.mapboxMap));
        ServerData.await(() -> Math.abs(map.getCameraPosition().target.getLatitude() - 46.2044) < 1e-9);
        assertEquals(6.1432, map.getCameraPosition().target.getLongitude(), 1e-9);
        // The last map position is kept in preferences as LatLng JSON, under the same key the
        // style test seeds.
        LatLng kept = new com.google.gson.Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("key_last_map_location", null), LatLng.class);
        assertEquals(46.2044, kept.getLatitude(), 1e-9);

        // after a photo was opened and closed, the search moves the tab's map again
        Object tab = ServerData.shown(activity);
        activity.openUri(Uri.parse("https://www.brisaria.com/photo/" + ServerData.upload(me, new double[]{LAT, LON, HEADING}).get(0)));
        ServerData.await(() -> ServerData.shown(activity) != tab && ServerData.shown(activity).getView() != null);
        activity.onBackPressed();
        ServerData.await(() -> ServerData.shown(activity) == tab && ServerData.shown(activity).getView() != null);
        // A second coordinate search after returning must still reach both the viewer and the map.
        search.setText("41.4036, 2.1744");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ServerData.awaitScript(viewer(activity), "javascript:mly.moveCloseTo(41.4036, 2.1744)");
        ServerData.await(() -> Math.abs(map.getCameraPosition().target.getLatitude() - 41.4036) < 1e-9);
        assertEquals(2.1744, map.getCameraPosition().target.getLongitude(), 1e-9);
    }

    @Test
    public void fullScreenTogglesAndTheCommentsPanelOpenAndClose() {
        ServerData.User owner = ServerData.signUp("owner");
        String key = ServerData.upload(owner, new double[]{LAT, LON, HEADING}).get(0);
        TabbedMainActivity activity = openPhoto(owner, "https://www.brisaria.com/photo/" + key);
        View viewer = activity.findViewById(R.id.mapjsWrapper), map = activity.findViewById(R.id.lowerPartWrapper);
        assertEquals(View.VISIBLE, viewer.getVisibility());
        assertEquals(View.VISIBLE, map.getVisibility());

        // Full-screen map hides the viewer wrapper; full-screen viewer hides the map part and asks
        // for landscape, and closing it returns to portrait.
        activity.findViewById(R.id.openfullscreenMap).performClick();
        assertEquals(View.GONE, viewer.getVisibility());
        activity.findViewById(R.id.closeFullScreenMap).performClick();
        assertEquals(View.VISIBLE, viewer.getVisibility());

        activity.findViewById(R.id.openFullscreenMJS).performClick();
        assertEquals(View.GONE, map.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        activity.findViewById(R.id.closeFullScreenMJS).performClick();
        assertEquals(View.VISIBLE, map.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        View panel = activity.findViewById(R.id.commentWrapper);
        activity.findViewById(R.id.openComments).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        activity.findViewById(R.id.close_comments).performClick();
        // The panel is hidden only after main-looper time has passed, so two seconds are run
        // before its visibility is checked.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, panel.getVisibility());
    }
}
