/*
 * Robolectric tests for the main screen's navigation drawer. setUp resets and signs in through
 * ShellFixture and then sets up TabbedMainActivity, and tearDown destroys it after each test. The
 * click helper taps one drawer row and returns whatever activity intent that tap started. The test
 * waits for the header to fill in, opens the drawer and takes snapshots as it slides in, then taps
 * rows 1 to 6 in order. Each intent is read from the shadow's queue of started activities as soon
 * as its row is tapped.
 */
package app.brisaria.android.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import app.brisaria.R;
import app.brisaria.android.activity.AccountFixture;
import app.brisaria.android.activity.CreditsActivity;
import app.brisaria.android.activity.SettingsActivity;
import app.brisaria.android.activity.ShellFixture;
import app.brisaria.android.activity.TabbedMainActivity;
import app.brisaria.android.activity.Utils;

/** The main screen's drawer: its header and what each row opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrisariaNavigationDrawerTest {

    /**
     * Set up fresh by setUp for each test and torn down by tearDown.
     */
    private ActivityController<TabbedMainActivity> controller;
    private TabbedMainActivity main;
    private ListView rows;

    @Before
    public void setUp() throws Exception {
        ShellFixture.reset();
        ShellFixture.signIn();
        controller = Robolectric.buildActivity(TabbedMainActivity.class).setup();
        main = controller.get();
        // The drawer's rows. Position 0 is the profile header; positions 1 to 6 are the rows the
        // test taps.
        rows = main.findViewById(R.id.left_drawer);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private Intent click(int position) {
        // Builds a fresh row view from the adapter for the tap, with the position reused as the
        // item id. Idling the main looper then runs any work the tap posted, such as starting an
        // activity or showing a dialog.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        ShadowLooper.idleMainLooper();
        // Returns null when the tap started no activity.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void rowsOpenTheirScreens() throws Exception {
        // The header's username is filled in asynchronously, so the test waits until it is
        // non-empty before opening the drawer.
        AccountFixture.waitFor(() -> ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.profile_username))
                .getText().length() > 0);
        main.toggleDrawer(null);
        // The drawer slides in as the window is drawn frame by frame.
        for (int frame = 0; frame < 3; frame++) {
            // Each pass lets one second of main-looper time run before a snapshot, three frames in
            // all.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            ShellFixture.png(main, "drawer");
        }
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));

        assertEquals(SettingsActivity.class.getName(), click(1).getComponent().getClassName());
        assertEquals(Uri.parse(BrisariaNavigationDrawer.FORUM_URL), click(2).getData());
        // The logout row starts no activity; instead it shows a dialog fragment tagged LOGOUT.
        assertEquals(null, click(3));
        assertTrue(((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("LOGOUT")).getDialog().isShowing());
        Intent credits = click(4);
        assertEquals(CreditsActivity.class.getName(), credits.getComponent().getClassName());
        // The credits intent is used to build the credits activity itself, just for a snapshot.
        ShellFixture.png(Robolectric.buildActivity(CreditsActivity.class, credits).setup().get(), "credits");
        assertEquals(Uri.parse(BrisariaNavigationDrawer.BETA_GROUP_URL), click(5).getData());

        // The log row wraps an ACTION_SEND intent in a chooser, so the send intent is read from
        // EXTRA_INTENT.
        Intent chooser = click(6);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Only the paths are compared, because the shared Uri may be built differently from
        // Uri.fromFile.
        assertEquals(Uri.fromFile(Utils.getLogFile()).getPath(), log.getPath());
        // The log file has to exist and hold written log text when it is shared.
        assertTrue(new String(Files.readAllBytes(Utils.getLogFile().toPath())).contains("beginning of main"));
    }
}
