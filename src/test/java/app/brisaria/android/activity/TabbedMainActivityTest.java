/*
 * Tests the main screen built directly with a user already signed in on the test server, covering
 * tab switching, listener cleanup on destroy, the leave, OSC, migration and logout dialogs,
 * organization and app-enabled refreshes, deep links and external links. Most tests call start,
 * which signs a fresh user in through ShellFixture and then sets the activity up; the deep-link
 * test signs in through ServerData instead. The helpers idle the main looper before reading
 * fragments or dialogs, because transactions and dialog work are posted there. Work that finishes
 * off the main thread is polled with AccountFixture.waitFor rather than read once.
 */
package app.brisaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Set;
import org.robolectric.util.ReflectionHelpers;

import app.brisaria.R;
import app.brisaria.android.account.BrisariaAccountManager;
import app.brisaria.android.marketplace.MarketplaceFragment;
import app.brisaria.android.feed.FeedDetailFragment;
import app.brisaria.android.feed.FeedManager;
import app.brisaria.android.profile.ProfileManager;
import app.brisaria.android.model.Organization;
import app.brisaria.android.profile.BrisariaUserProfileFragment;
import app.brisaria.android.profile.CurrentUserProfileFeedsFragment;
import app.brisaria.android.tabs.CaptureFragment;
import app.brisaria.android.tabs.ExploreFragment;
import app.brisaria.android.tabs.NavBarFragments;
import app.brisaria.android.tabs.ServerData;
import app.brisaria.android.upload.UploadSequencesListFragment;
import app.brisaria.testsupport.TestServer;
import com.onesignal.OneSignal;

/** The main screen, started as the splash starts it, with a user signed in on the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabbedMainActivityTest {

    /**
     * May be null: tests that destroy the screen themselves clear it, and tearDown skips null so
     * the lifecycle is not run twice.
     */
    private ActivityController<TabbedMainActivity> controller;
    private TabbedMainActivity main;

    @Before
    public void setUp() throws Exception {
        ShellFixture.reset();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Sign-in must come before setup, because the activity reads the stored account while it is
     * created; storeEmail false leaves the email out of the account data.
     */
    private void start(String domain, boolean storeEmail) throws Exception {
        ShellFixture.signIn(domain, storeEmail);
        controller = Robolectric.buildActivity(TabbedMainActivity.class).setup();
        main = controller.get();
    }

    private Fragment shown() {
        // Pending fragment transactions run on the main looper, so without idling the container
        // could still hold the previous fragment.
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private AlertDialog dialog(String tag) {
        ShadowLooper.idleMainLooper();
        DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null unless the fragment exists, has a dialog and that dialog is showing, so
        // assertNull passes both for a dismissed dialog and for one never shown.
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : (AlertDialog) f.getDialog();
    }

    private void press(String tag, int button) {
        // Throws if no dialog with this tag is showing; idling afterwards lets the click handler's
        // posted work, such as dismissal or starting an activity, complete before the next
        // assertion.
        dialog(tag).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachTabShowsItsFragment() throws Exception {
        start("example.org", true);
        // Indexed by tab.ordinal() below, so the order here has to follow the declaration order of
        // NavBarFragments.
        Class<?>[] expected = {ExploreFragment.class, MarketplaceFragment.class, CaptureFragment.class,
                UploadSequencesListFragment.class, CurrentUserProfileFeedsFragment.class};
        // Visited in reverse of that order, starting away from Explore, so every click is a real
        // switch and the loop ends back on Explore.
        for (NavBarFragments tab : new NavBarFragments[]{NavBarFragments.PROFILE, NavBarFragments.UPLOAD,
                NavBarFragments.CAPTURE, NavBarFragments.MARKETPLACE, NavBarFragments.EXPLORE}) {
            ViewSwitcher button = main.findViewById(tab.getButtonId());
            button.performClick();
            assertSame(tab.name(), expected[tab.ordinal()], shown().getClass());
            // The nav button's switcher is expected to display its second child while its tab is
            // selected.
            assertEquals(1, button.getDisplayedChild());
            ShellFixture.png(main, "tab-" + tab.name().toLowerCase());
        }
    }

    /** A left Profile tab and a closed main screen leave no listener with the feed and profile loads. */
    @Test
    public void closedScreensStopListeningToTheLoads() throws Exception {
        start("example.org", true);
        // Opening Profile and then leaving it for Explore exercises the path where a fragment
        // stops listening when it is replaced, before the destroy covers the activity itself.
        for (NavBarFragments tab : new NavBarFragments[]{NavBarFragments.PROFILE, NavBarFragments.EXPLORE}) {
            main.findViewById(tab.getButtonId()).performClick();
            shown();
        }
        controller.pause().stop().destroy();
        // Cleared so tearDown does not destroy the activity a second time.
        controller = null;
        String name = BrisariaAccountManager.getInstance().getUsername(main);
        // Reads the private listeners sets by reflection, so renaming those fields in FeedManager
        // or ProfileManager breaks this test.
        assertTrue(ReflectionHelpers.<Set<?>>getField(FeedManager.getInstance(), "listeners").isEmpty());
        assertTrue(ReflectionHelpers.<Set<?>>getField(ProfileManager.getInstance(name, null), "listeners").isEmpty());
    }

    @Test
    public void backOnTheRootTabAsksAndLeaves() throws Exception {
        start("example.org", true);
        main.showOSCDialog(null);
        // The OSC dialog is dismissed with its negative button first and checked gone, so the back
        // presses below deal with the LEAVE dialog alone.
        press("OSC", DialogInterface.BUTTON_NEGATIVE);
        assertNull(dialog("OSC"));
        main.onBackPressed();
        // Negative keeps the screen; a second back press must then show LEAVE again for the
        // positive button to finish the activity.
        press("LEAVE", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        press("LEAVE", DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void migrationDialogAfterSignIn() throws Exception {
        String name = ShellFixture.signIn("example.org", true);
        controller = Robolectric.buildActivity(TabbedMainActivity.class).setup();
        main = controller.get();
        TextView message = dialog("MIGRATION").findViewById(R.id.alert_dialog_description);
        assertTrue(message.getText().toString().contains(name + "@example.org"));
        // AT_MOST lets the dialog's window take its own height up to 800 instead of being
        // stretched to the full screen.
        ShellFixture.png(dialog("MIGRATION").getWindow().getDecorView(), "dialog-migration", View.MeasureSpec.AT_MOST);

        press("MIGRATION", DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Uri.parse("https://blog.brisaria.com/update/2021/04/08/call-for-updates.html"),
                shadowOf(main).getNextStartedActivity().getData());
        // After the neutral button the dialog is expected to be showing again once the screen
        // resumes, which the next press needs; the same holds after the negative button.
        controller.pause().resume();
        press("MIGRATION", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(UpdateEmailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        controller.pause().resume();
        press("MIGRATION", DialogInterface.BUTTON_POSITIVE);
        assertNull(dialog("MIGRATION"));
        // The positive button is expected to store PARAM_MIGRATION as the string "false", and a
        // new main screen built after this must not show the dialog.
        assertEquals("false", AccountManager.get(main).getUserData(
                BrisariaAccountManager.getInstance().getAccount(main), BrisariaAccountManager.PARAM_MIGRATION));

        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(TabbedMainActivity.class).setup();
        main = controller.get();
        assertNull(dialog("MIGRATION"));
    }

    @Test
    public void withoutAStoredEmailTheProfileFetchFillsTheMigrationMessage() throws Exception {
        start("example.org", false);
        // No email is stored, so the dialog waits for a profile fetch; waitFor polls until it
        // shows.
        AccountFixture.waitFor(() -> dialog("MIGRATION") != null);
        TextView message = dialog("MIGRATION").findViewById(R.id.alert_dialog_description);
        assertTrue(message.getText().toString(), message.getText().toString().contains(
                BrisariaAccountManager.getInstance().getUsername(main) + "@example.org"));
    }

    @Test
    public void organizationsAreRefreshedFromTheServer() throws Exception {
        // The domain decides the user's organizations; the assertions expect two, the first keyed
        // org-cityplanning.
        start("cityplanning.example", true);
        AccountFixture.waitFor(() -> !Utils.getUserOrganizations(main).isEmpty());
        List<Organization> orgs = Utils.getUserOrganizations(main);
        assertEquals(2, orgs.size());
        assertEquals("org-cityplanning", orgs.get(0).getKey());
        assertEquals("City Planning Office", Utils.getOrganizationNameByKey(main, "org-cityplanning"));
    }

    @Test
    public void appEnabledIsCheckedOnResume() throws Exception {
        TestServer.setOldAppEnabled(false);
        try {
            start("example.org", true);
            // appEnabled is a static flag that changes only after a server check, hence the waits;
            // the second wait shows that pause and resume run the check again.
            AccountFixture.waitFor(() -> !TabbedMainActivity.appEnabled);
            TestServer.setOldAppEnabled(true);
            controller.pause().resume();
            AccountFixture.waitFor(() -> TabbedMainActivity.appEnabled);
        } finally {
            TestServer.setOldAppEnabled(true);
            TabbedMainActivity.appEnabled = true;
        }
    }

    @Test
    public void deepLinksOpenTheirScreens() throws Exception {
        ServerData.User me = ServerData.signUp("me");
        String image = ServerData.upload(me, new double[]{59.91, 10.75, 90}).get(0);
        // Takes the key of the first item of the user's detailed feed, which the upload above is
        // expected to create.
        String feedItem = ServerData.call("GET", "/v3/users/" + me.key + "/feed_detailed", me.token, null)
                .getAsJsonArray().get(0).getAsJsonObject().get("key").getAsString();
        ServerData.User other = ServerData.signUp("other");
        ServerData.signIn(RuntimeEnvironment.getApplication(), me);
        // A link that starts the app, before any capture device exists.
        controller = Robolectric.buildActivity(TabbedMainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.brisaria.com/capture"))).setup();
        main = controller.get();
        // Camera is started for a result.
        assertEquals(CameraActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.brisaria.com/map/im/" + image)));
        // An image link is expected to open Explore on the photo detail, with comments closed.
        ExploreFragment detail = (ExploreFragment) shown();
        assertEquals("PHOTO_ITEM_DETAIL", detail.getAppBarTag());
        assertFalse(detail.getOpenComments());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("brisaria://photo/" + image)));
        // A second link to the same image must reuse the shown fragment rather than replace it.
        assertSame(detail, shown());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("brisaria:/comment/C1?image_key=" + image)));
        assertTrue(((ExploreFragment) shown()).getOpenComments());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.brisaria.com/feed/" + feedItem)));
        // Feed and user links load from the server before their fragments appear, so these are
        // polled.
        AccountFixture.waitFor(() -> shown() instanceof FeedDetailFragment);

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.brisaria.com/user/" + other.name)));
        AccountFixture.waitFor(() -> shown() instanceof BrisariaUserProfileFragment);

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.brisaria.com/capture")));
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // The second capture link is expected to carry a device_name extra, which the first one is
        // not checked for.
        assertNotNull(camera.getStringExtra("device_name"));
    }

    @Test
    public void otherLinksGoToTheBrowserWithoutThisApp() throws Exception {
        start("example.org", true);
        Intent view = new Intent(Intent.ACTION_VIEW);
        // The resolve info is registered for this exact action, data and type, so openUri must
        // build a view intent with text/html for the browser to match.
        view.setDataAndType(Uri.parse("https://www.brisaria.com/x/im"), "text/html");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browse";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(view, browser);

        assertTrue(main.openUri(Uri.parse("https://www.brisaria.com/x/im")));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps an intent aimed at the registered browser package.
        assertEquals("org.example.browser", target.getComponent().getPackageName());
        assertEquals(Uri.parse("https://www.brisaria.com/x/im"), target.getData());
    }

    @Test
    public void pushSubscriptionFollowsSignInAndLogout() throws Exception {
        // Starting unsubscribed and then switching on after sign-in is expected to show the
        // subscribe dialog.
        OneSignal.setSubscription(false);
        start("example.org", true);
        OneSignal.setSubscription(true);
        assertEquals(main.getString(R.string.subscribe_notifications),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        main.showLogoutDialog(null);
        press("LOGOUT", DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.unsubscribe_notifications),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Logout finishes asynchronously; afterwards the account is gone and sign-in is started.
        AccountFixture.waitFor(() -> main.isFinishing());
        assertNull(BrisariaAccountManager.getInstance().getAccount(main));
        assertEquals(AuthenticateActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
