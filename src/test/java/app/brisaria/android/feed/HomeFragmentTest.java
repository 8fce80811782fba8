/*
 * Robolectric tests for HomeFragment, the feed page of the Profile tab, against the ServerData
 * server fixture. Each test prepares users, uploads and comments on the server, starts the app and
 * opens the feed through openFeed. It then waits on the RecyclerView's adapter and children. The
 * first test also checks the feed read time the server stores. It compares which cards are marked
 * NEW before and after a refresh.
 */
package app.brisaria.android.feed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.brisaria.R;
import app.brisaria.android.account.BrisariaAccountManager;
import app.brisaria.android.activity.TabbedMainActivity;
import app.brisaria.android.tabs.ExploreFragment;
import app.brisaria.android.tabs.ServerData;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The feed page of the Profile tab: the server's feed of the user's uploads and of comments on them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class HomeFragmentTest {

    /**
     * Opens the Profile tab, selects its second tab and waits until the pager is on page 1 and the
     * first load has finished. Callers can therefore read cards straight away.
     */
    private static HomeFragment openFeed(TabbedMainActivity activity) {
        activity.findViewById(R.id.profile_btn).performClick();
        HomeFragment feed = ServerData.page(activity, HomeFragment.class);
        View tab = ServerData.shown(activity).getView();
        ((TabLayout) tab.findViewById(R.id.tab)).getTabAt(1).select();
        ViewPager pages = tab.findViewById(R.id.tabContentViewPager);
        ServerData.await(() -> pages.getCurrentItem() == 1 && !feed.isRefreshing());
        return feed;
    }

    private static RecyclerView cards(HomeFragment feed) {
        return feed.getView().findViewById(R.id.recycler_view);
    }

    /** The title line of each card: the stats card's title, "NEW" or "". */
    private static List<String> titles(RecyclerView cards) {
        // Laid-out children can lag behind the adapter, so the wait comes first. Only children are
        // read, so every card has to fit on the 800dp-high screen.
        ServerData.await(() -> cards.getChildCount() == cards.getAdapter().getItemCount());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < cards.getChildCount(); i++) {
            titles.add(((TextView) cards.getChildAt(i).findViewById(R.id.card_title_text)).getText().toString());
        }
        return titles;
    }

    private static void scrollToEnd(RecyclerView cards) {
        // At the end of the list a further downward scroll would not move it. The short upward
        // scroll first makes the large downward one a real movement that reaches the end again.
        cards.scrollBy(0, -300);
        cards.scrollBy(0, 100000);
    }

    /**
     * The server-side feed read time for the user; it is 0 until the app stores one.
     */
    private static long readTime(ServerData.User u) {
        return ServerData.call("GET", "/v3/me/feed_read", u.token, null).getAsJsonObject().get("feed_read_time").getAsLong();
    }

    @Test
    public void showsTheFeedWithTheStatsCardMarksNewItemsAndRefreshes() {
        ServerData.User me = ServerData.signUp("me");
        ServerData.User guest = ServerData.signUp("guest");
        // The two-image upload's first key is the image that receives the comment.
        String key = ServerData.upload(me, new double[]{59.91, 10.75, 0}, new double[]{59.911, 10.75, 0}).get(0);
        ServerData.comment(guest, key, "Nice");
        ServerData.upload(me, false, new double[]{59.92, 10.75, 0});
        TabbedMainActivity activity = ServerData.startApp(me);
        HomeFragment feed = openFeed(activity);
        RecyclerView cards = cards(feed);
        // Three cards are expected: the stats card, the comment card and the card for the
        // two-image upload.
        ServerData.await(() -> cards.getAdapter().getItemCount() == 3);
        assertEquals(List.of(activity.getString(R.string.content_stats_title), "NEW", "NEW"), titles(cards));
        assertEquals(guest.name + " commented on your image",
                ((TextView) cards.getChildAt(1).findViewById(R.id.card_description)).getText().toString());
        assertEquals("You uploaded 2 images", ((TextView) cards.getChildAt(2).findViewById(R.id.card_description)).getText().toString());
        ServerData.await(() -> ((ImageView) cards.getChildAt(2).findViewById(R.id.card_image)).getDrawable() != null);   // the thumbnail
        ((ViewPager) activity.findViewById(R.id.tabContentViewPager)).setCurrentItem(1, false);   // the picture without the page slide
        ServerData.png(activity, "feed");

        // the read time is put back; after a pull to refresh only what came later is new
        ServerData.await(() -> readTime(me) > 0);
        ServerData.comment(guest, key, "Again");
        feed.onRefresh();
        // One more card, for the comment added after the read time was stored. Only that card is
        // NEW; the two earlier items now have empty titles.
        ServerData.await(() -> !feed.isRefreshing() && cards.getAdapter().getItemCount() == 4);
        assertEquals(List.of(activity.getString(R.string.content_stats_title), "NEW", "", ""), titles(cards));
    }

    @Test
    public void aCommentCardOpensItsImageWithTheComments() {
        ServerData.User me = ServerData.signUp("me");
        ServerData.User guest = ServerData.signUp("guest");
        String key = ServerData.upload(me, new double[]{59.91, 10.75, 0}).get(0);
        ServerData.comment(guest, key, "Nice");
        TabbedMainActivity activity = ServerData.startApp(me);
        RecyclerView cards = cards(openFeed(activity));
        // Waits for two cards and taps the first.
        ServerData.await(() -> cards.getChildCount() == 2);
        cards.getChildAt(0).performClick();
        ServerData.await(() -> ServerData.shown(activity) instanceof ExploreFragment && ServerData.shown(activity).getView() != null);
        View photo = ServerData.shown(activity).getView();
        WebView viewer = photo.findViewById(R.id.mapjs);
        // Robolectric's WebView loads no page, so the page-finished callback is called by hand so
        // the fragment starts its scripts.
        shadowOf(viewer).getWebViewClient().onPageFinished(viewer, ExploreFragment.BROWSE_HTML);
        // Passes once the viewer has been told by script to move to the commented image's key.
        ServerData.awaitScript(viewer, "javascript:mly.moveToKey('" + key + "')");
        ListView comments = photo.findViewById(R.id.comment_List);
        ServerData.await(() -> photo.findViewById(R.id.commentWrapper).getVisibility() == View.VISIBLE && comments.getChildCount() == 1);
    }

    @Test
    public void pagesThroughTheFeedAndStopsAtTheLastPage() {
        ServerData.User me = ServerData.signUp("me");
        ServerData.User guest = ServerData.signUp("guest");
        String key = ServerData.upload(me, new double[]{59.91, 10.75, 0}).get(0);
        // Ten comments make more feed items than the first page holds: ten cards come first, and
        // the eleventh only arrives from the next page.
        for (int i = 0; i < 10; i++) {
            ServerData.comment(guest, key, "Comment " + i);
        }
        TabbedMainActivity activity = ServerData.startApp(me);
        HomeFragment feed = openFeed(activity);
        RecyclerView cards = cards(feed);
        ServerData.await(() -> cards.getAdapter().getItemCount() == 10);
        // scrolling to the end loads the next page (scrolled again while the list is idle, as a user would)
        ServerData.await(() -> {
            // Scrolling only while no load is running, so each scroll can start a new page
            // request.
            if (!feed.isRefreshing()) {
                scrollToEnd(cards);
            }
            return cards.getAdapter().getItemCount() == 11;
        });
        // the second page came without a Link header: the end of the list asks for nothing more
        for (int pass = 0; pass < 2; pass++) {
            // Two more rounds of idling and scrolling to the end, each a chance for a third page
            // request. The count must still be 11 afterwards.
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            ServerData.await(() -> !feed.isRefreshing());
            scrollToEnd(cards);
        }
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        ServerData.await(() -> !feed.isRefreshing());
        assertEquals(11, cards.getAdapter().getItemCount());
    }

    @Test
    public void aFirstRunWithoutTheStoredUserKeyStoresItAndLoadsTheFeed() {
        ServerData.User me = ServerData.signUp("me");
        ServerData.upload(me, new double[]{59.91, 10.75, 0});
        TabbedMainActivity activity = ServerData.startApp(me);
        AccountManager accounts = AccountManager.get(activity);
        // Clearing the stored user key makes this start look like a first run without it.
        accounts.setUserData(BrisariaAccountManager.getInstance().getAccount(activity), BrisariaAccountManager.PARAM_USER_UUID, null);
        HomeFragment feed = openFeed(activity);
        ServerData.await(() -> cards(feed).getAdapter().getItemCount() == 1);
        // Loading the feed put the user's key back into the account.
        assertEquals(me.key, BrisariaAccountManager.getInstance().getUserUUID(activity));
    }

    @Test
    public void anEmptyFeedShowsTheEmptyText() {
        TabbedMainActivity activity = ServerData.startApp(ServerData.signUp("newbie"));
        HomeFragment feed = openFeed(activity);
        // A user with no uploads gets the empty text, and the list itself is hidden.
        ServerData.await(() -> feed.getView().findViewById(R.id.feed_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, cards(feed).getVisibility());
    }
}
