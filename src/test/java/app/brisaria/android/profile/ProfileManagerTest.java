/*
 * Starts the app as a freshly signed-up user. It checks that the left drawer's first row, its
 * header, shows that user's name and a loaded avatar, and that ProfileManager's instance for the
 * user holds the same name.
 */
package app.brisaria.android.profile;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.brisaria.R;
import app.brisaria.android.activity.TabbedMainActivity;
import app.brisaria.android.tabs.ServerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The drawer header, filled from the signed-in user's profile that ProfileManager loads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class ProfileManagerTest {

    @Test
    public void theDrawerHeaderShowsTheSignedInUsersNameAndAvatar() {
        ServerData.User me = ServerData.signUp("me");
        TabbedMainActivity activity = ServerData.startApp(me);
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // Both conditions are awaited together, since the header row may exist before the
        // profile's name reaches it.
        ServerData.await(() -> drawer.getChildCount() > 0
                && me.name.equals(((TextView) drawer.getChildAt(0).findViewById(R.id.profile_username)).getText().toString()));
        View header = drawer.getChildAt(0);
        ServerData.await(() -> ((ImageView) header.findViewById(R.id.card_image)).getDrawable() != null);
        // getInstance with the same name and key is expected to return the instance that filled
        // the header.
        assertEquals(me.name, ProfileManager.getInstance(me.name, me.key).getProfile().getName());
    }
}
