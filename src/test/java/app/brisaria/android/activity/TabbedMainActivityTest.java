package app.brisaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.brisaria.R;
import app.brisaria.android.marketplace.MarketplaceFragment;
import app.brisaria.android.profile.CurrentUserProfileFeedsFragment;
import app.brisaria.android.tabs.CaptureFragment;
import app.brisaria.android.tabs.ExploreFragment;
import app.brisaria.android.tabs.NavBarFragments;
import app.brisaria.android.upload.UploadSequencesListFragment;

/** The main screen, started as the splash starts it, with a user signed in on the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabbedMainActivityTest {

    private ActivityController<TabbedMainActivity> controller;
    private TabbedMainActivity main;

    @Before
    public void setUp() throws Exception {
        ShellFixture.reset();
        ShellFixture.signIn();
        controller = Robolectric.buildActivity(TabbedMainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void eachTabShowsItsFragment() throws Exception {
        Class<?>[] expected = {ExploreFragment.class, MarketplaceFragment.class, CaptureFragment.class,
                UploadSequencesListFragment.class, CurrentUserProfileFeedsFragment.class};
        for (NavBarFragments tab : new NavBarFragments[]{NavBarFragments.PROFILE, NavBarFragments.UPLOAD,
                NavBarFragments.CAPTURE, NavBarFragments.MARKETPLACE, NavBarFragments.EXPLORE}) {
            ViewSwitcher button = main.findViewById(tab.getButtonId());
            button.performClick();
            ShadowLooper.idleMainLooper();
            assertSame(tab.name(), expected[tab.ordinal()], shown().getClass());
            assertEquals(1, button.getDisplayedChild());
            ShellFixture.png(main, "tab-" + tab.name().toLowerCase());
        }
    }
}
