/*
 * Pages through the signed-in user's sequence list in the Profile tab. Users are made with a
 * chosen number of single-image uploads. ownSequences waits for the profile data, opens the tab
 * and waits for the first 25 cards. pageToTheEnd then scrolls until the 26th card arrives and
 * checks that further scrolling adds nothing. One test opens another user's profile first; another
 * goes back and forth between the list and opened items on both pages of the tab, and the card
 * count must stay the same.
 */
package app.brisaria.android.profile;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.brisaria.R;
import app.brisaria.android.activity.TabbedMainActivity;
import app.brisaria.android.feed.HomeFragment;
import app.brisaria.android.tabs.CardViewFragment;
import app.brisaria.android.tabs.ServerData;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Paging of a profile's sequences: 25 a page, the next one named by the Link header, the last one
 * sent without it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class ProfileFragmentTest {

    /**
     * Signs up a user and makes count single-image uploads, each counted as one sequence; the
     * latitude steps by 0.001 so no two images share a place. With 26, the first page holds 25 and
     * one is left for the second.
     */
    private static ServerData.User withSequences(String prefix, int count) {
        ServerData.User u = ServerData.signUp(prefix);
        for (int i = 0; i < count; i++) {
            ServerData.upload(u, new double[]{59.9 + i * 0.001, 10.7, 0});
        }
        return u;
    }

    /**
     * Waits until the ProfileManager instance for this user holds sequences, stats and profile,
     * then opens the Profile tab and returns its sequence list once the first page of 25 is in.
     */
    private static RecyclerView ownSequences(TabbedMainActivity activity, ServerData.User me) {
        // the drawer header loads the own profile at the start; the tab shows what it loaded
        ProfileManager own = ProfileManager.getInstance(me.name, me.key);
        ServerData.await(() -> own.getSequences() != null && own.getUserStats() != null && own.getProfile() != null);
        activity.findViewById(R.id.profile_btn).performClick();
        ServerData.await(() -> ServerData.shown(activity) instanceof CurrentUserProfileFeedsFragment);
        RecyclerView cards = ServerData.page(activity, ProfileFragment.class).getView().findViewById(R.id.recycler_view);
        ServerData.await(() -> cards.getAdapter().getItemCount() == 25 && cards.getChildCount() > 0);
        return cards;
    }

    /**
     * Scrolls to the end of the list (again while it is idle, as a user would) until the second
     * page is in; then once more, which must ask for nothing after the last page.
     */
    private static void pageToTheEnd(RecyclerView cards) {
        // The list's owning fragment, found from the view, tells whether a page load is in flight.
        ProfileFragment fragment = FragmentManager.findFragment(cards);
        ServerData.await(() -> {
            // Scrolling only while nothing loads keeps page requests one at a time; the step up
            // first makes the long step down a real scroll even when the list already sits at its
            // end.
            if (!fragment.isRefreshing()) {
                cards.scrollBy(0, -300);
                cards.scrollBy(0, 100000);
            }
            return cards.getAdapter().getItemCount() == 26;
        });
        // Two more passes, each after a second of main-looper time and once loading has stopped,
        // must not bring any page after the last one, so the count stays 26.
        for (int pass = 0; pass < 2; pass++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            ServerData.await(() -> !fragment.isRefreshing());
            cards.scrollBy(0, -300);
            cards.scrollBy(0, 100000);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ServerData.await(() -> !fragment.isRefreshing());
        assertEquals(26, cards.getAdapter().getItemCount());
    }

    @Test
    public void theLastPageWithoutALinkHeaderIsShownAndEndsThePaging() {
        // 26 sequences make one full page of 25 and a last page of one.
        ServerData.User me = withSequences("pager", 26);
        TabbedMainActivity activity = ServerData.startApp(me);
        RecyclerView cards = ownSequences(activity, me);
        ServerData.await(() -> ((ImageView) cards.getChildAt(0).findViewById(R.id.card_image)).getDrawable() != null);   // the thumbnail
        pageToTheEnd(cards);
    }

    @Test
    public void pagingStaysWithTheOwnProfileAfterAnotherUsersProfileWasOpened() {
        // The other user's single sequence must not change the own list's paging, which still ends
        // at exactly 26.
        ServerData.User other = withSequences("other", 1);
        ServerData.User me = withSequences("pager", 26);
        TabbedMainActivity activity = ServerData.startApp(me);
        // Opening the other profile by its user link loads that user's profile fragment before the
        // own tab is used.
        activity.openUri(Uri.parse("https://www.brisaria.com/app/user/" + other.name));
        ServerData.await(() -> ServerData.shown(activity) instanceof BrisariaUserProfileFragment
                && ((TextView) ServerData.shown(activity).getView().findViewById(R.id.profile_username)).getText().toString().equals(other.name));

        RecyclerView cards = ownSequences(activity, me);
        pageToTheEnd(cards);
    }

    /** The Profile tab's page (0: sequences, 1: feed) once its list is on screen with cards. */
    private static RecyclerView shownList(TabbedMainActivity activity, int page) {
        ServerData.await(() -> ServerData.shown(activity) instanceof CurrentUserProfileFeedsFragment);
        ((ViewPager) ServerData.shown(activity).getView().findViewById(R.id.tabContentViewPager)).setCurrentItem(page, false);
        // Page 0 holds ProfileFragment and page 1 HomeFragment, so the list is looked up in the
        // matching fragment.
        Class<? extends CardViewFragment> type = page == 0 ? ProfileFragment.class : HomeFragment.class;
        RecyclerView cards = ServerData.page(activity, type).getView().findViewById(R.id.recycler_view);
        ServerData.await(() -> cards.isShown() && cards.getChildCount() > 0);
        return cards;
    }

    @Test
    public void backFromASequenceCardAndFromAFeedItemShowsTheListAgain() {
        ServerData.User me = withSequences("back", 1);
        TabbedMainActivity activity = ServerData.startApp(me);
        activity.findViewById(R.id.profile_btn).performClick();
        // The card count before any navigation, compared again at the end.
        int cards = shownList(activity, 0).getAdapter().getItemCount();
        // Three rounds over both pages make six open-and-back trips.
        for (int round = 0; round < 3; round++) {
            for (int page = 0; page < 2; page++) {
                shownList(activity, page).getChildAt(0).performClick();
                // Back is pressed only once the tab has been replaced, so it returns from the
                // opened item rather than acting on the tab itself.
                ServerData.await(() -> !(ServerData.shown(activity) instanceof CurrentUserProfileFeedsFragment));
                activity.onBackPressed();
                shownList(activity, page);
            }
        }
        // Running all pending main-looper work first lets any late reload add its cards before the
        // count is compared.
        ShadowLooper.idleMainLooper();
        assertEquals(cards, shownList(activity, 0).getAdapter().getItemCount());   // no card is added again on return
    }
}
