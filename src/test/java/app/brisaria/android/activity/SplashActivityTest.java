/*
 * Checks the start-up path under Robolectric: the splash is built, must start the main screen by
 * an intent and finish, and that very intent is then used to build the main screen. Each test
 * begins from ShellFixture.reset, so statics and permissions are fresh. Without an account the
 * main screen is expected to forward to sign-in and finish; with an account made by
 * ShellFixture.signIn it is expected to show Explore. Both tests save a screenshot.
 */
package app.brisaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.brisaria.android.tabs.ExploreFragment;

/** The start: splash, then the main screen with an account or the sign-in screen without one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        ShellFixture.reset();
    }

    /**
     * Set only inside startFromSplash, which every test here calls; tearDown relies on that, since
     * it runs the remaining lifecycle on this controller without a null check.
     */
    private ActivityController<TabbedMainActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private TabbedMainActivity startFromSplash() {
        // The splash is set up and discarded; only the intent it starts is kept, so the main
        // screen gets the same component and extras the splash chose.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(TabbedMainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // setup() runs create, start and resume, so any forward to sign-in has already been
        // recorded when the test reads the next started activity.
        controller = Robolectric.buildActivity(TabbedMainActivity.class, main).setup();
        return controller.get();
    }

    @Test
    public void withoutAccountTheSignInScreenOpens() throws Exception {
        TabbedMainActivity main = startFromSplash();
        Intent signIn = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthenticateActivity.class.getName(), signIn.getComponent().getClassName());
        assertTrue(main.isFinishing());
        ShellFixture.png(Robolectric.buildActivity(AuthenticateActivity.class, signIn).setup().get(), "start-sign-in");
    }

    @Test
    public void withAccountTheMainScreenShowsExplore() throws Exception {
        ShellFixture.signIn();
        TabbedMainActivity main = startFromSplash();
        assertTrue(main.getSupportFragmentManager().findFragmentById(app.brisaria.R.id.fragment_container) instanceof ExploreFragment);
        ShellFixture.png(main, "start-main");
    }
}
