package app.brisaria.android.activity;

import static app.brisaria.android.activity.AccountFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.widget.TextView;

import com.brisaria.sdk.login.MAPLoginManager;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import app.brisaria.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AuthenticateActivityTest {

    private ActivityController<AuthenticateActivity> controller;
    private AuthenticateActivity activity;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AccountFixture.reset();
        // As TabbedMainActivity starts it when there is no account.
        controller = Robolectric.buildActivity(AuthenticateActivity.class).setup();
        activity = controller.get();
        waitFor(() -> !activity.isFinishing());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private void press(int id) {
        activity.buttonPressed(activity.findViewById(id));
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private Intent nextStarted() {
        return org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
    }

    private Intent peekStarted() {
        return org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity();
    }

    private static Account onlyAccount() {
        Account[] accounts = AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("com.brisaria");
        assertEquals(1, accounts.length);
        return accounts[0];
    }

    private static String data(Account account, String key) {
        return AccountManager.get(RuntimeEnvironment.getApplication()).getUserData(account, key);
    }

    @Test
    public void signsInWithEmailAndPasswordThenAsksTheInterest() throws Exception {
        String name = AccountFixture.newName();
        AccountFixture.signUp(name, name + "@mail.example", "secret-42");

        press(R.id.login_button);
        press(R.id.signin_with_email_button);
        AccountFixture.png(activity, "login_details");
        type(R.id.email, name + "@MAIL.example");
        type(R.id.password, "secret-42");
        activity.submit(null);

        waitFor(() -> peekStarted() != null);
        Intent started = nextStarted();
        assertEquals(SegmentationActivity.class.getName(), started.getComponent().getClassName());

        Account account = onlyAccount();
        assertEquals(name, account.name);
        String jwt = data(account, "PARAM_JWT_TOKEN");
        JsonObject me = (JsonObject) AccountFixture.call("GET", "/v3/me", null, jwt)[1];
        assertEquals(name, me.get("username").getAsString());
        assertEquals(me.get("key").getAsString(), data(account, "PARAM_USER_UUID"));
        assertEquals(name, data(account, "PARAM_USERNAME"));
        assertEquals(name + "@mail.example", data(account, "PARAM_EMAIL"));
        assertEquals(jwt, MAPLoginManager.getInstance().getCurrentUser(activity).getAccessToken());
    }

    @Test
    public void aWrongPasswordIsRefusedWithoutAnAccount() throws Exception {
        String name = AccountFixture.newName();
        AccountFixture.signUp(name, name + "@mail.example", "secret-42");

        press(R.id.login_button);
        press(R.id.signin_with_email_button);
        type(R.id.email, name + "@mail.example");
        type(R.id.password, "secret-43");
        activity.submit(null);

        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Could not log in. Please check your username/password", ShadowToast.getTextOfLatestToast());
        assertEquals(0, AccountManager.get(activity).getAccountsByType("com.brisaria").length);
        assertNull(nextStarted());
        assertNotNull(activity.findViewById(R.id.password));
    }
}
