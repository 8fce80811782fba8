package app.brisaria.android.activity;

import static app.brisaria.android.activity.AccountFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.CheckBox;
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
import org.robolectric.shadows.ShadowDialog;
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
        // onCreate fetches the server's signup rules behind a progress dialog.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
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

    private void fillSignup(String name, String email, String password, boolean terms) {
        type(R.id.username, name);
        type(R.id.email, email);
        type(R.id.password, password);
        ((CheckBox) activity.findViewById(R.id.iagree)).setChecked(terms);
    }

    @Test
    public void signsUpWithEmailThenAsksTheInterest() throws Exception {
        String name = AccountFixture.newName();
        press(R.id.signup_button);
        press(R.id.signup_with_email_button);
        fillSignup(name, name + "@mail.example", "Secret-42", true);
        AccountFixture.png(activity, "signup_details");
        activity.createAccount(null);

        waitFor(() -> peekStarted() != null);
        assertEquals(SegmentationActivity.class.getName(), nextStarted().getComponent().getClassName());
        Account account = onlyAccount();
        assertEquals(name + "@mail.example", account.name);
        assertEquals(name, data(account, "PARAM_USERNAME"));
        JsonObject me = (JsonObject) AccountFixture.call("GET", "/v3/me", null, data(account, "PARAM_JWT_TOKEN"))[1];
        assertEquals(name, me.get("username").getAsString());
        assertEquals(me.get("key").getAsString(), data(account, "PARAM_USER_UUID"));
    }

    @Test
    public void signUpRefusalsAreShownAndNoAccountIsMade() throws Exception {
        String taken = AccountFixture.newName();
        AccountFixture.signUp(taken, taken + "@mail.example", "Secret-42");
        press(R.id.signup_button);
        press(R.id.signup_with_email_button);

        // The server's rules: letters and digits only; checked on the device, before any request.
        fillSignup("bad name", "bad@mail.example", "Secret-42", true);
        activity.createAccount(null);
        assertEquals("Username can only contain letters and digits", ShadowToast.getTextOfLatestToast());

        fillSignup("goodname", "no-at-sign", "Secret-42", true);
        activity.createAccount(null);
        assertEquals(activity.getString(R.string.email_invalid), ShadowToast.getTextOfLatestToast());

        fillSignup("goodname", "good@mail.example", "secret", true);
        activity.createAccount(null);
        assertEquals("The password must have at least 8 characters", ShadowToast.getTextOfLatestToast());

        fillSignup("goodname", "good@mail.example", "Secret-42", false);
        activity.createAccount(null);
        assertEquals(activity.getString(R.string.accept_terms), ShadowToast.getTextOfLatestToast());

        // A name that passes the rules but is taken: the server's message is shown.
        fillSignup(taken, "other@mail.example", "Secret-42", true);
        activity.createAccount(null);
        waitFor(() -> ("Username " + taken + " is taken").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, AccountManager.get(activity).getAccountsByType("com.brisaria").length);
        assertNull(nextStarted());
    }
}
