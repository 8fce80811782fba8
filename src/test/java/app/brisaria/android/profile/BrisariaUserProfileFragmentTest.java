/*
 * Robolectric tests for BrisariaUserProfileFragment, another user's profile, against the
 * ServerData fixture. One test opens it from a user link by name. The other opens a photo link,
 * opens its comments and taps the commenter's name. Both end in showsProfileOf. That helper waits
 * for the shown fragment, checks the header, then searches the child fragments for the
 * ProfileFragment of that user and waits until its list holds the expected number of sequences.
 */
package app.brisaria.android.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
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

/** Another user's profile, opened by a user link or from a comment's author. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class BrisariaUserProfileFragmentTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for the other user's header and sequence cards. */
    private static void showsProfileOf(TabbedMainActivity activity, ServerData.User other, int sequences) {
        ServerData.await(() -> ServerData.shown(activity) instanceof BrisariaUserProfileFragment && ServerData.shown(activity).getView() != null);
        View header = ServerData.shown(activity).getView();
        // The sequence count is loaded asynchronously, so it is awaited as text before the other
        // header fields are checked.
        ServerData.await(() -> text(header, R.id.profile_sequences_count).equals(String.valueOf(sequences)));
        assertEquals(other.name, text(header, R.id.profile_username));
        // Another user's email is shown empty.
        assertEquals("", text(header, R.id.profile_email));
        // A one-element array, because the lambda below can only assign through an effectively
        // final variable.
        RecyclerView[] cards = new RecyclerView[1];
        ServerData.await(() -> {
            for (Fragment f : ServerData.shown(activity).getChildFragmentManager().getFragments()) {
                // Only the ProfileFragment for this user counts, and only once its view exists.
                if (f instanceof ProfileFragment && f.getView() != null && other.key.equals(((ProfileFragment) f).getUserKey())) {
                    cards[0] = f.getView().findViewById(R.id.recycler_view);
                }
            }
            // Keeps waiting until the list is found and holds exactly the expected number of
            // sequences.
            return cards[0] != null && cards[0].getAdapter().getItemCount() == sequences;
        });
    }

    @Test
    public void aUserLinkOpensTheirProfileWithTheirSequences() {
        ServerData.User other = ServerData.signUp("other");
        ServerData.setAbout(other, "Cyclist");
        ServerData.upload(other, new double[]{48.85, 2.35, 0});
        // Two separate uploads give the user two sequences on their profile.
        ServerData.upload(other, new double[]{48.86, 2.35, 0});
        TabbedMainActivity activity = ServerData.startApp(ServerData.signUp("me"));
        // The user link names the user by name, not by key.
        activity.openUri(Uri.parse("https://www.brisaria.com/app/user/" + other.name));
        showsProfileOf(activity, other, 2);
        assertEquals("Cyclist", text(ServerData.shown(activity).getView(), R.id.profile_about));
        ServerData.png(activity, "profile-other");
    }

    @Test
    public void aCommentsAuthorOpensTheirProfile() {
        ServerData.User me = ServerData.signUp("me");
        ServerData.User other = ServerData.signUp("other");
        List<String> keys = ServerData.upload(me, new double[]{48.85, 2.35, 0});
        ServerData.upload(other, new double[]{48.86, 2.35, 0});
        ServerData.comment(other, keys.get(0), "Hello");
        TabbedMainActivity activity = ServerData.startApp(me);
        activity.openUri(Uri.parse("https://www.brisaria.com/photo/" + keys.get(0)));
        // Waits until the photo link has opened the explore screen in its photo-detail state.
        ServerData.await(() -> ServerData.shown(activity) instanceof ExploreFragment && "PHOTO_ITEM_DETAIL".equals(((ExploreFragment) ServerData.shown(activity)).getAppBarTag()));
        WebView viewer = ServerData.shown(activity).getView().findViewById(R.id.mapjs);
        // Robolectric's WebView loads no page, so the page-finished callback is called by hand
        // before the comments button is used.
        shadowOf(viewer).getWebViewClient().onPageFinished(viewer, ExploreFragment.BROWSE_HTML);
        activity.findViewById(R.id.openComments).performClick();
        ListView comments = activity.findViewById(R.id.comment_List);
        ServerData.await(() -> comments.getChildCount() == 1);
        // The only comment is by the other user; tapping its username opens their profile.
        comments.getChildAt(0).findViewById(R.id.username).performClick();
        // The other user has one sequence from their single upload.
        showsProfileOf(activity, other, 1);
    }
}
