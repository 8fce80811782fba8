/*
 * Drives logout end to end. A user is signed up on the test server and placed on the device as
 * signed in, with an organisation preference stored. The main screen's logout dialog is then
 * confirmed. The test checks that the main screen finishes and starts the sign-in screen, that the
 * old token is refused and that the system account, default preferences and SDK current user are
 * gone.
 */
package app.brisaria.android.account;

import static app.brisaria.android.activity.AccountFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.brisaria.sdk.login.MAPLoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.brisaria.android.activity.AccountFixture;
import app.brisaria.android.activity.AuthenticateActivity;
import app.brisaria.android.activity.TabbedMainActivity;

@RunWith(RobolectricTestRunner.class)
public class LogoutHandlerTest {

    @Test
    public void logoutEndsTheSessionClearsTheDeviceAndOpensTheSignInScreen() throws Exception {
        // Clears static state left by earlier tests and makes sure the server runs.
        AccountFixture.reset();
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions("android.permission.CAMERA", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.GET_ACCOUNTS");
        String[] user = AccountFixture.signedIn(app, null);
        // Stored on purpose, so the emptiness check at the end shows logout clears the default
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_active_organization_id", "org-x").commit();

        // Drawer > Log out, then OK in the logout dialog.
        TabbedMainActivity main = Robolectric.buildActivity(TabbedMainActivity.class).setup().get();
        main.showLogoutDialog(null);
        main.onDialogOk("LOGOUT", null);

        // Logout finishes the screen only after background work, so the main looper is pumped
        // until it does, for up to 10 seconds.
        waitFor(main::isFinishing);
        Intent next = null;
        // Drains every started intent and keeps the last, which must be the sign-in screen.
        for (Intent i = Shadows.shadowOf(main).getNextStartedActivity(); i != null; i = Shadows.shadowOf(main).getNextStartedActivity()) {
            next = i;
        }
        assertEquals(AuthenticateActivity.class.getName(), next.getComponent().getClassName());
        // The token from signedIn ({name, key, jwt}) now gets 401, so the session ended on the
        // server and not only on the device.
        assertEquals(401, AccountFixture.call("GET", "/v3/me", null, user[2])[0]);
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.brisaria").length);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
        assertNull(MAPLoginManager.getInstance().getCurrentUser(app));
    }
}
