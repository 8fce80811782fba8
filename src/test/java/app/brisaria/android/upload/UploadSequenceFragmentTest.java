/*
 * Tests the screen for a single local sequence on the Upload tab. openSequence writes a sequence
 * and taps its card, and map waits for the map view's map. The first test checks the grid, the map
 * markers and the track line, then the back button. The second deletes one image in photo review
 * and uploads the rest with the sequence's own button. It then checks what reached the server and
 * what is left on disk.
 */
package app.brisaria.android.upload;

import static app.brisaria.android.upload.UploadTestSupport.deviceDir;
import static com.brisaria.sdk.TestSequences.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.brisaria.R;
import app.brisaria.android.activity.TabbedMainActivity;

import com.brisaria.sdk.MAPFileManager;
import com.brisaria.sdk.TestSequences;
import com.brisaria.sdk.user.MAPUser;
import com.google.gson.JsonArray;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * NATIVE graphics mode lets views draw real pixels for the saved screen picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadSequenceFragmentTest {

    /**
     * Start time of every sequence written here.
     */
    private static final Date START = new Date(1588320000000L);

    /** The Upload tab with one sequence of count images, opened by a tap on its card. */
    private static TabbedMainActivity openSequence(int count) throws Exception {
        // Writes count images into a folder named "seq" under the device directory.
        TestSequences.writeSequence(RuntimeEnvironment.getApplication(), deviceDir(), "seq", START, count);
        TabbedMainActivity activity = UploadTestSupport.openUploadTab();
        RecyclerView list = activity.findViewById(R.id.sequences_recycler_view);
        // Waits for the single card before tapping it.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        UploadTestSupport.clickItem(list, 0);
        return activity;
    }

    private static MapboxMap map(TabbedMainActivity activity) throws InterruptedException {
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) activity.findViewById(R.id.sequenceMapView)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /**
     * The grid shows each image; the map marks each one's EXIF position and its position on the
     * GPX track, and draws the track; the app bar offers the way back.
     */
    @Test
    public void showsTheImagesAndTheirPositions() throws Exception {
        UploadTestSupport.signIn();
        TabbedMainActivity activity = openSequence(3);
        RecyclerView grid = activity.findViewById(R.id.sequenceRecyclerView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_bar_back).getVisibility());

        MapboxMap map = map(activity);
        // A rectangle far larger than the screen, so every rendered feature is returned.
        RectF everywhere = new RectF(-1e9f, -1e9f, 1e9f, 1e9f);
        // Six features: three EXIF markers plus three track markers.
        waitFor(() -> map.queryRenderedFeatures(everywhere).size() == 6);
        List<Double> exif = new ArrayList<>(), track = new ArrayList<>();
        for (Feature feature : map.queryRenderedFeatures(everywhere)) {
            double lat = ((Point) feature.geometry()).latitude();
            (feature.getStringProperty("icon-image").equals("current_location") ? exif : track).add(lat);
        }
        for (int i = 0; i < 3; i++) {
            // Relies on features coming back in capture order, with images 0.0001 degrees apart in
            // latitude: image 2 sits at LAT + 0.0002.
            assertEquals(TestSequences.LAT + 0.0001 * i, exif.get(i), 1e-6);
            assertEquals(TestSequences.LAT + 0.0001 * i, track.get(i), 1e-6);
        }
        // The polylines are reachable only through MapboxMap's private field, so it is read by
        // reflection.
        java.lang.reflect.Field lines = MapboxMap.class.getDeclaredField("polylines");
        lines.setAccessible(true);
        Polyline line = ((List<Polyline>) lines.get(map)).get(0);
        // The track line has one point per image.
        assertEquals(3, line.getPoints().size());
        assertEquals(ContextCompat.getColor(activity, R.color.gps_red), line.getColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sequenceMapView).getVisibility());
        UploadTestSupport.saveScreen(activity, "upload-sequence");

        // Going back leaves the sequence screen, and the back button hides again.
        activity.findViewById(R.id.app_bar_back).performClick();
        UploadTestSupport.idle();
        assertEquals(View.GONE, activity.findViewById(R.id.app_bar_back).getVisibility());
    }

    /**
     * The sequence's own upload button sends every image, although the screen drops each
     * uploaded image from the sequence while it runs; then the list shows again.
     */
    @Test
    public void uploadsTheSequence() throws Exception {
        MAPUser user = UploadTestSupport.signIn();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network, so the upload starts without asking about the cell
        // network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Four images; one is deleted below, leaving three.
        TabbedMainActivity activity = openSequence(4);
        RecyclerView grid = activity.findViewById(R.id.sequenceRecyclerView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 4);
        // One image deleted in photo review: the upload closes its session with the other three.
        UploadTestSupport.clickItem(grid, 1);
        // Deletes the image opened from grid position 1.
        activity.findViewById(R.id.delete_fab).performClick();
        UploadTestSupport.idle();
        // Back from photo review to the sequence screen.
        activity.onBackPressed();
        UploadTestSupport.idle();

        // Looked up in the shown fragment's view, so the button pressed is the sequence screen's
        // own.
        activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView()
                .findViewById(R.id.upload_fab).performClick();
        UploadTestSupport.idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UploadTestSupport.idle();
        TestSequences.runStartedService();

        waitFor(() -> TestSequences.sequencesOnServer(user).size() == 1);
        JsonArray sequences = TestSequences.sequencesOnServer(user);
        // Three coordinates: the deleted image never went up.
        assertEquals(3, sequences.get(0).getAsJsonObject().getAsJsonObject("geometry").getAsJsonArray("coordinates").size());
        // No images are left locally, although the folder itself remains.
        assertEquals(0, new File(deviceDir(), "seq").list(MAPFileManager.FILTER_IMAGES).length);
        // The grid goes away once the upload has finished.
        waitFor(() -> activity.findViewById(R.id.sequenceRecyclerView) == null);
    }
}
