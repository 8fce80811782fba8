/*
 * Tests the Upload tab's sequence list under Robolectric. Each test signs in, writes sequences
 * into the device directory, opens the tab and acts on the list, its upload button or its dialogs.
 * The helpers reach what the test cannot touch directly: the refresh listener, the swipe callback,
 * the latest dialog and the active network. Uploads are checked through the sequences on the test
 * server and the files left on disk. The last test changes a server flag and a static field, and
 * puts both back in a finally block.
 */
package app.brisaria.android.upload;

import static app.brisaria.android.upload.UploadTestSupport.deviceDir;
import static com.brisaria.sdk.TestSequences.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.brisaria.R;
import app.brisaria.android.activity.TabbedMainActivity;
import app.brisaria.testsupport.TestServer;

import com.brisaria.sdk.MAPFileManager;
import com.brisaria.sdk.TestSequences;
import com.brisaria.sdk.internal.upload.BrisariaUploadService;
import com.brisaria.sdk.user.MAPUser;
import com.google.gson.JsonArray;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Date;

/**
 * NATIVE graphics mode lets views draw real pixels for the saved screen picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadSequencesListFragmentTest {

    private static RecyclerView list(TabbedMainActivity activity) {
        return activity.findViewById(R.id.sequences_recycler_view);
    }

    private static String text(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition gives null until the list has been laid out, so callers
        // measure and lay it out first.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static void pullToRefresh(TabbedMainActivity activity) throws Exception {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        // Calls the refresh listener directly through its private field, with no pull gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static void clickDialogButton(int which) throws InterruptedException {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        UploadTestSupport.idle();
    }

    private static void onWifi(boolean wifi) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is always connected; only its type switches between Wi-Fi and mobile.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * An empty storage folder lists nothing; captured sequences show after a pull, newest first;
     * a folder without images is left out.
     */
    @Test
    public void listsTheSequencesOfTheStorageFolder() throws Exception {
        UploadTestSupport.signIn();
        // The folder exists but is empty.
        deviceDir().mkdirs();
        TabbedMainActivity activity = UploadTestSupport.openUploadTab();
        waitFor(() -> list(activity).getAdapter() != null);
        // No cards and no upload button while nothing is listed.
        assertEquals(0, list(activity).getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.upload_fab).getVisibility());

        File older = TestSequences.writeSequence(activity, deviceDir(), "older", new Date(1588320000000L), 3);
        // an earlier upload left one of its images out
        java.nio.file.Files.write(new File(older, MAPFileManager.STATUS_FILE_NAME).toPath(),
                "{\"original_nr_of_images\":3,\"faultyImagesNo\":1}".getBytes());
        // A folder without images, which must not get a card.
        new File(deviceDir(), "no_images_yet").mkdirs();
        TestSequences.writeSequence(activity, deviceDir(), "newer", new Date(1588330000000L), 2);
        // Files written after the tab opened show only after a refresh.
        pullToRefresh(activity);
        waitFor(() -> list(activity).getAdapter().getItemCount() == 2);
        // A 480 by 800 layout binds view holders, so text() can read the cards.
        list(activity).measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list(activity).layout(0, 0, 480, 800);
        // Position 0 holds the newer sequence, so the list is newest first.
        assertEquals("2 images", text(list(activity), 0, R.id.card_description));
        assertEquals("2 images left to upload", text(list(activity), 0, R.id.card_upload_status));
        assertEquals("3 images", text(list(activity), 1, R.id.card_description));
        assertEquals("1 image skipped", text(list(activity), 1, R.id.card_upload_skipped_status));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.upload_fab).getVisibility());

        UploadTestSupport.saveScreen(activity, "upload-list");
    }

    /**
     * On Wi-Fi, both sequences go up, each into its own session; the progress dialog shows while
     * it runs; uploaded images are deleted, the one without a location is skipped and kept.
     */
    @Test
    public void uploadsAllListedSequences() throws Exception {
        MAPUser user = UploadTestSupport.signIn();
        File older = TestSequences.writeSequence(RuntimeEnvironment.getApplication(), deviceDir(), "older", new Date(1588320000000L), 3);
        // A fourth file in "older", named for a time 60000 ms after its start, written without a
        // location.
        File noLocation = new File(older, TestSequences.imageName(new Date(1588320000000L + 60000)));
        TestSequences.writeJpeg(noLocation, null, null);
        TestSequences.writeSequence(RuntimeEnvironment.getApplication(), deviceDir(), "newer", new Date(1588330000000L), 2);
        onWifi(true);
        TabbedMainActivity activity = UploadTestSupport.openUploadTab();
        waitFor(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getItemCount() == 2);

        activity.findViewById(R.id.upload_fab).performClick();
        UploadTestSupport.idle();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        View progress = activity.findViewById(R.id.upload_in_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        TestSequences.runStartedService();

        // Both conditions: two sequences on the server and the progress dialog hidden.
        waitFor(() -> TestSequences.sequencesOnServer(user).size() == 2 && progress.getVisibility() == View.GONE);
        JsonArray sequences = TestSequences.sequencesOnServer(user);
        // Index 0 holds the two-image "newer" sequence, so the server lists it first.
        JsonArray newer = sequences.get(0).getAsJsonObject().getAsJsonObject("geometry").getAsJsonArray("coordinates");
        assertEquals(2, newer.size());
        // GeoJSON coordinates are longitude then latitude, so index 1 is the second image's
        // latitude, LAT + 0.0001.
        assertEquals(TestSequences.LAT + 0.0001, newer.get(1).getAsJsonArray().get(1).getAsDouble(), 1e-6);
        // The expected captured_at is the newer sequence's start time in UTC.
        assertEquals("2020-05-01T10:46:40.000Z", sequences.get(0).getAsJsonObject().getAsJsonObject("properties").get("captured_at").getAsString());
        // Three coordinates for "older": the image without a location was skipped.
        assertEquals(3, sequences.get(1).getAsJsonObject().getAsJsonObject("geometry").getAsJsonArray("coordinates").size());
        // Only the skipped image is left in "older".
        assertArrayEquals(new String[]{noLocation.getName()}, older.list(MAPFileManager.FILTER_IMAGES));
        // "older" keeps its card because one image is still local.
        waitFor(() -> list(activity).getAdapter().getItemCount() == 1);
    }

    /** Swiping a card asks first: cancel keeps the sequence, delete removes its folder. */
    @Test
    public void deletesASwipedSequenceOnConfirm() throws Exception {
        UploadTestSupport.signIn();
        // One image in "older" and two in "newer", so the newest card, at position 0, is the
        // two-image one.
        File older = TestSequences.writeSequence(RuntimeEnvironment.getApplication(), deviceDir(), "older", new Date(1588320000000L), 1);
        File newer = TestSequences.writeSequence(RuntimeEnvironment.getApplication(), deviceDir(), "newer", new Date(1588330000000L), 2);
        TabbedMainActivity activity = UploadTestSupport.openUploadTab();
        waitFor(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getItemCount() == 2);

        swipe(list(activity), 0);
        assertEquals("Delete the sequence with 2 images?", dialogText(R.id.alert_dialog_description));
        // Cancel leaves the folder in place.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(newer.exists());
        swipe(list(activity), 0);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(newer.exists());
        // Only the swiped sequence's folder is removed.
        assertTrue(older.exists());
        assertEquals(1, list(activity).getAdapter().getItemCount());
    }

    /** The swipe as ItemTouchHelper hands it to the list's callback. */
    private static void swipe(RecyclerView list, int position) throws Exception {
        // A layout is needed for the view holder to exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // attachToRecyclerView adds the ItemTouchHelper as an item decoration, found here at index
        // 0.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        java.lang.reflect.Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
        UploadTestSupport.idle();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * Off Wi-Fi the upload asks for a one-time upload over the cell network, unless the setting
     * allows it; without a network it offers a retry.
     */
    @Test
    public void checksTheNetworkBeforeUploading() throws Exception {
        UploadTestSupport.signIn();
        TestSequences.writeSequence(RuntimeEnvironment.getApplication(), deviceDir(), "seq", new Date(1588320000000L), 2);
        // A connected mobile network, not Wi-Fi.
        onWifi(false);
        TabbedMainActivity activity = UploadTestSupport.openUploadTab();
        waitFor(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getItemCount() == 1);

        activity.findViewById(R.id.upload_fab).performClick();
        UploadTestSupport.idle();
        assertEquals(activity.getString(R.string.nowifi_title), dialogText(R.id.alert_dialog_title));
        // Accepting the cell network leads to the normal upload confirmation.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.upload_start_title), dialogText(R.id.alert_dialog_title));
        assertEquals("Upload 2 images?", dialogText(R.id.alert_dialog_description));
        // Cancelling here starts nothing.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);

        // With cell uploads allowed, the Wi-Fi question is skipped.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_key_upload_over_cell", true).commit();
        activity.findViewById(R.id.upload_fab).performClick();
        UploadTestSupport.idle();
        assertEquals(activity.getString(R.string.upload_start_title), dialogText(R.id.alert_dialog_title));
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);

        // No active network at all.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.upload_fab).performClick();
        UploadTestSupport.idle();
        assertEquals(activity.getString(R.string.nonetwork_title), dialogText(R.id.alert_dialog_title));
        // The check covers the whole test, so neither cancelled confirmation started the upload
        // service either.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .noneMatch(i -> i.getComponent() != null && i.getComponent().getClassName().endsWith("BrisariaUploadService")));
    }

    /**
     * Cancel in the progress dialog stops the service: nothing is published and the rest stays
     * local. Uploading again goes on in the same session, which then holds the whole sequence.
     */
    @Test
    public void cancelsARunningUploadAndResumesIt() throws Exception {
        MAPUser user = UploadTestSupport.signIn();
        // Six images, so the cancel falls between the first and the last upload.
        File seq = TestSequences.writeSequence(RuntimeEnvironment.getApplication(), deviceDir(), "seq", new Date(1588320000000L), 6);
        onWifi(true);
        TabbedMainActivity activity = UploadTestSupport.openUploadTab();
        waitFor(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getItemCount() == 1);
        activity.findViewById(R.id.upload_fab).performClick();
        UploadTestSupport.idle();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ServiceController<BrisariaUploadService> service = TestSequences.runStartedService();
        TextView progress = activity.findViewById(R.id.upload_start_description);
        // Waits until uploading has begun, so the cancel interrupts a running upload.
        waitFor(() -> progress.getText().toString().endsWith(" of 6 images uploaded"));
        assertEquals("Uploading sequence 1 of 1", ((TextView) activity.findViewById(R.id.upload_start_title)).getText().toString());

        activity.findViewById(R.id.uploading_cancel).performClick();
        // Cancel must request a stop of the upload service.
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(BrisariaUploadService.class.getName(), stop.getComponent().getClassName());
        // The service controller is destroyed by hand after the stop request has been checked.
        service.destroy();
        UploadTestSupport.idle();
        assertEquals(View.GONE, activity.findViewById(R.id.upload_in_progress).getVisibility());
        // Lets background work settle before the server is checked.
        Thread.sleep(500);
        UploadTestSupport.idle();
        assertEquals(0, TestSequences.sequencesOnServer(user).size());
        File[] left = seq.listFiles(MAPFileManager.FILTER_IMAGES);
        // Some images went up and were deleted, but not all of them.
        assertTrue("left " + left.length, left.length > 0 && left.length < 6);
        // Every image was prepared before the first went up: its EXIF carries the upload hash.
        String hash = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-256")
                .digest((user.getAccessToken() + user.getUsername() + left[0].getName()).getBytes())));
        Object description = ((JpegImageMetadata) Sanselan.getMetadata(left[0]))
                .findEXIFValue(ExifTagConstants.EXIF_TAG_IMAGE_DESCRIPTION).getValue();
        // The hash sits in the EXIF image description as a MAPSettingsUploadHash JSON entry.
        assertTrue(String.valueOf(description), String.valueOf(description).contains("\"MAPSettingsUploadHash\":\"" + hash + "\""));
        // The partly uploaded sequence stays in the list.
        waitFor(() -> list(activity).getAdapter().getItemCount() == 1);

        activity.findViewById(R.id.upload_fab).performClick();
        UploadTestSupport.idle();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        TestSequences.runStartedService();
        waitFor(() -> TestSequences.sequencesOnServer(user).size() == 1);
        // All six coordinates land in one sequence: the second run completes the first session.
        assertEquals(6, TestSequences.sequencesOnServer(user).get(0).getAsJsonObject()
                .getAsJsonObject("geometry").getAsJsonArray("coordinates").size());
    }

    /** When the server's app config turns this app off, the Upload tab is covered. */
    @Test
    public void showsTheOverlayWhenTheServerDisablesUploads() throws Exception {
        UploadTestSupport.signIn();
        deviceDir().mkdirs();
        // Set before the activity is built, so the app reads the disabled state at start.
        TestServer.setOldAppEnabled(false);
        try {
            TabbedMainActivity activity = Robolectric.buildActivity(TabbedMainActivity.class).setup().get();
            // Waits for the static flag the activity sets once it has read the server's answer.
            waitFor(() -> !TabbedMainActivity.appEnabled);
            activity.findViewById(R.id.upload_btn).performClick();
            UploadTestSupport.idle();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.upload_disabled).getVisibility());
        } finally {
            TestServer.setOldAppEnabled(true);
            // Restores both the server flag and the static field, so later tests in the same JVM
            // see the app enabled.
            TabbedMainActivity.appEnabled = true;
        }
    }
}
