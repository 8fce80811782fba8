/*
 * Robolectric tests for a feed item's detail screen, run against the server fixture ServerData.
 * Each test signs up a user, uploads two images and starts the app. It reaches the detail screen
 * either by tapping the only feed card or by opening a feed link with the item key read straight
 * from the server. Both paths then go through showsUploadSection, which waits for
 * FeedDetailFragment and checks its single section.
 */
package app.brisaria.android.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.brisaria.R;
import app.brisaria.android.activity.TabbedMainActivity;
import app.brisaria.android.tabs.ServerData;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A feed item's detail: its sections, from a tap on its card or from a /feed/{id} link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class FeedDetailFragmentTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for the detail screen and checks the upload item's one section. */
    private static void showsUploadSection(TabbedMainActivity activity) {
        // The fragment can be shown before its view exists, so both conditions are awaited
        // together.
        ServerData.await(() -> ServerData.shown(activity) instanceof FeedDetailFragment && ServerData.shown(activity).getView() != null);
        RecyclerView sections = ServerData.shown(activity).getView().findViewById(R.id.recycler_view);
        ServerData.await(() -> sections.getChildCount() == 1);
        View section = sections.getChildAt(0);
        assertEquals("Sequence", text(section, R.id.card_title_text));
        String body = text(section, R.id.card_description);
        // Only the prefix is checked, because the capture time follows it. Two images 0.001
        // degrees of latitude apart are about 111 m apart, which is the distance shown.
        assertTrue(body, body.startsWith("Images: 2\nDistance (m): 111\nCaptured: "));
    }

    @Test
    public void aTapOnAFeedCardShowsTheItemsSections() {
        ServerData.User me = ServerData.signUp("me");
        // Each array is latitude, longitude and a third value; the two points differ only in
        // latitude.
        ServerData.upload(me, new double[]{59.91, 10.75, 0}, new double[]{59.911, 10.75, 0});
        TabbedMainActivity activity = ServerData.startApp(me);
        // The feed lives under the profile button, so the test taps it before looking for
        // HomeFragment.
        activity.findViewById(R.id.profile_btn).performClick();
        HomeFragment feed = ServerData.page(activity, HomeFragment.class);
        RecyclerView cards = feed.getView().findViewById(R.id.recycler_view);
        ServerData.await(() -> cards.getChildCount() == 1);
        cards.getChildAt(0).performClick();
        showsUploadSection(activity);
        ServerData.png(activity, "feed-item");
    }

    @Test
    public void aFeedLinkShowsTheItem() {
        ServerData.User me = ServerData.signUp("me");
        ServerData.upload(me, new double[]{59.91, 10.75, 0}, new double[]{59.911, 10.75, 0});
        // The feed is read from the server directly to get the item's key for the link.
        JsonArray items = ServerData.call("GET", "/v3/users/" + me.key + "/feed_detailed", me.token, null).getAsJsonArray();
        TabbedMainActivity activity = ServerData.startApp(me);
        // openUri is called on the running activity, so the link is routed inside the app.
        activity.openUri(Uri.parse("https://www.brisaria.com/feed/" + items.get(0).getAsJsonObject().get("key").getAsString()));
        showsUploadSection(activity);
    }
}
