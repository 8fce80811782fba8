/*
 * Checks the signed-in user's own Profile tab end to end. Two uploads with three images in all are
 * made through ServerData, the app is started as that user, and the profile button is pressed. The
 * header's name, email, about text and counts are compared with those uploads. Then the first
 * sequence card is clicked, and the Explore viewer must be told to move to the newest upload's
 * first image. Each step waits for the asynchronous load it depends on before it reads views.
 */
package app.brisaria.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.brisaria.R;
import app.brisaria.android.activity.TabbedMainActivity;
import app.brisaria.android.tabs.ExploreFragment;
import app.brisaria.android.tabs.ServerData;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The Profile tab: the signed-in user's header and sequences, from what the server computed of the uploads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class CurrentUserProfileFeedsFragmentTest {

    /**
     * Reads the text of the TextView with the given id under root; a view of another type fails
     * with ClassCastException, a missing id with NullPointerException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheOwnProfileAndSequencesAndACardOpensItsFirstImage() {
        ServerData.User me = ServerData.signUp("me");
        ServerData.setAbout(me, "Mapping my town");
        ServerData.upload(me, new double[]{59.91, 10.75, 0}, new double[]{59.91, 10.76, 90});
        List<String> newest = ServerData.upload(me, new double[]{59.92, 10.75, 180});
        TabbedMainActivity activity = ServerData.startApp(me);
        activity.findViewById(R.id.profile_btn).performClick();
        ServerData.await(() -> ServerData.shown(activity) instanceof CurrentUserProfileFeedsFragment && ServerData.shown(activity).getView() != null);
        View header = ServerData.shown(activity).getView();
        // Waiting on the photo count first makes sure the stats have arrived before the other
        // fields are read: three images, two from the first upload and one from the second.
        ServerData.await(() -> text(header, R.id.profile_photos_count).equals("3"));
        assertEquals(me.name, text(header, R.id.profile_username));
        assertEquals(me.email, text(header, R.id.profile_email));
        assertEquals("Mapping my town", text(header, R.id.profile_about));
        assertEquals("2", text(header, R.id.profile_sequences_count));
        // The first upload's two images lie 0.01 degrees of longitude apart at latitude 59.91.
        // About 111195 m per degree, times 0.01, times cos 59.91 (about 0.501), gives 557 m. The
        // long division by 1000 turns that into 0, the whole kilometres expected.
        assertEquals(String.valueOf(Math.round(2 * Math.PI * 6371000 * 0.01 / 360 * Math.cos(Math.toRadians(59.91))) / 1000), text(header, R.id.profile_distance_count));
        ServerData.await(() -> ((ImageView) header.findViewById(R.id.profile_image)).getDrawable() != null);

        // both sequences, on one page without a Link header
        RecyclerView cards = ServerData.page(activity, ProfileFragment.class).getView().findViewById(R.id.recycler_view);
        ServerData.await(() -> cards.getAdapter().getItemCount() == 2 && cards.getChildCount() > 0);
        assertTrue(text(cards.getChildAt(0), R.id.card_date).length() > 0);
        ServerData.png(activity, "profile-tab");

        // The first card is the newest sequence, so opening it must move the viewer to the first
        // key of the second upload.
        cards.getChildAt(0).performClick();
        ServerData.await(() -> ServerData.shown(activity) instanceof ExploreFragment && ServerData.shown(activity).getView() != null);
        WebView viewer = activity.findViewById(R.id.mapjs);
        assertNotNull(shadowOf(viewer).getWebViewClient());
        // The viewer page never really loads here, so its finished-load callback is invoked by
        // hand before the move script is awaited.
        shadowOf(viewer).getWebViewClient().onPageFinished(viewer, ExploreFragment.BROWSE_HTML);
        ServerData.awaitScript(viewer, "javascript:mly.moveToKey('" + newest.get(0) + "')");
    }
}
