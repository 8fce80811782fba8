/*
 * Exercises the sign-in screen against the test server: email sign-in and sign-up, the on-device
 * sign-up checks, and sign-in or sign-up through Facebook, Google, OpenStreetMap and ArcGIS. The
 * provider login screens never run; their answers are built here and fed to onActivityResult. Each
 * test opens the screen and drives it through buttonPressed, submit and createAccount. It waits
 * with AccountFixture.waitFor while background work talks to the server, then checks the single
 * com.brisaria account and its stored data against the server's /v3/me answer. Successful paths
 * are checked to end with SegmentationActivity started.
 */
package app.brisaria.android.activity;

import static app.brisaria.android.activity.AccountFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Parcelable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brisaria.sdk.login.MAPLoginManager;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;

import app.brisaria.R;

/**
 * Native graphics mode makes AccountFixture.png draw real pixels of the screen into its PNG files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AuthenticateActivityTest {

    /**
     * Granted only in the first test, the one that starts from TabbedMainActivity rather than
     * opening the sign-in screen directly.
     */
    private static final String[] PERMISSIONS = {"android.permission.CAMERA", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.GET_ACCOUNTS"};

    /**
     * Set by open; it stays null if a test fails before opening, which is why tearDown checks it.
     */
    private ActivityController<AuthenticateActivity> controller;
    private AuthenticateActivity activity;

    @Before
    public void setUp() throws Exception {
        // Static fields such as the account-manager instance and the current user outlive one
        // test's application, so they are cleared before every test; this also starts the test
        // server.
        AccountFixture.reset();
        // Facebook's own network work (Graph requests, install reports) can't be had here.
        FacebookSdk.setExecutor(task -> { });
    }

    /** Opens the sign-in screen with the intent the app starts it with (the main screen's, when no account). */
    private void open(Intent intent) throws InterruptedException {
        // setup() takes the screen through create, start and resume before the progress-dialog
        // wait below.
        controller = Robolectric.buildActivity(AuthenticateActivity.class, intent).setup();
        activity = controller.get();
        // onCreate fetches the server's signup rules behind a progress dialog.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    private void open() throws InterruptedException {
        // A bare explicit intent with no extras, for tests that don't start from the main screen.
        open(new Intent(RuntimeEnvironment.getApplication(), AuthenticateActivity.class));
    }

    @After
    public void tearDown() {
        // Destroys each test's screen before the next test runs.
        if (controller != null) controller.pause().stop().destroy();
    }

    private void press(int id) {
        // Calls the screen's click handler as a tap would; findViewById gives null for an id not
        // in the current layout, so presses must follow the order in which the screens appear.
        activity.buttonPressed(activity.findViewById(id));
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private Intent nextStarted() {
        // Pops the oldest started intent not yet read; null when none is left, which tests use to
        // show that nothing was started.
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    private static Account onlyAccount() {
        // Asserting exactly one account makes a stale or duplicate account fail the test.
        Account[] accounts = AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("com.brisaria");
        assertEquals(1, accounts.length);
        return accounts[0];
    }

    private static String data(Account account, String key) {
        // Reads one entry of the account's user data, such as PARAM_JWT_TOKEN.
        return AccountManager.get(RuntimeEnvironment.getApplication()).getUserData(account, key);
    }

    @Test
    public void signsInWithEmailAndPasswordThenAsksTheInterest() throws Exception {
        String name = AccountFixture.newName();
        // The user exists on the server before the app starts, so the screen only has to sign in.
        AccountFixture.signUp(name, name + "@mail.example", "secret-42");
        // From the app's start: with no account the main screen hands over to the sign-in screen.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Started as the app would be; the intent it starts next is reused to open the sign-in
        // screen.
        TabbedMainActivity main = Robolectric.buildActivity(TabbedMainActivity.class).setup().get();
        waitFor(main::isFinishing);
        Intent signIn = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(AuthenticateActivity.class.getName(), signIn.getComponent().getClassName());
        open(signIn);
        AccountFixture.png(activity, "auth_start");

        // Login, then the email option, lead to the email and password form.
        press(R.id.login_button);
        press(R.id.signin_with_email_button);
        AccountFixture.png(activity, "login_details");
        // The domain is typed in upper case; sign-in still succeeds and PARAM_EMAIL is later
        // expected in lower case.
        type(R.id.email, name + "@MAIL.example");
        type(R.id.password, "secret-42");
        activity.submit(null);

        // SegmentationActivity asks the interest; any screens started before it are passed over.
        waitForStart(SegmentationActivity.class);

        Account account = onlyAccount();
        assertEquals(name, account.name);
        // The stored token is checked by using it: /v3/me with it must name this user.
        String jwt = data(account, "PARAM_JWT_TOKEN");
        JsonObject me = (JsonObject) AccountFixture.call("GET", "/v3/me", null, jwt)[1];
        assertEquals(name, me.get("username").getAsString());
        assertEquals(me.get("key").getAsString(), data(account, "PARAM_USER_UUID"));
        assertEquals(name, data(account, "PARAM_USERNAME"));
        assertEquals(name + "@mail.example", data(account, "PARAM_EMAIL"));
        // The SDK's current user must carry the same token as the system account.
        assertEquals(jwt, MAPLoginManager.getInstance().getCurrentUser(activity).getAccessToken());
    }

    @Test
    public void aStaleAccountOfTheSameNameIsReplacedWithTheNewToken() throws Exception {
        open();
        String name = AccountFixture.newName();
        AccountFixture.signUp(name, name + "@mail.example", "secret-42");
        // An account of this exact name, with no data, exists before sign-in.
        AccountManager.get(activity).addAccountExplicitly(new Account(name, "com.brisaria"), "", null);

        press(R.id.login_button);
        press(R.id.signin_with_email_button);
        // The bare user name goes into the email field.
        type(R.id.email, name);
        type(R.id.password, "secret-42");
        activity.submit(null);
        waitForStart(SegmentationActivity.class);

        // The old account is removed and the new one is added under "name ", holding the token.
        Account account = onlyAccount();
        // onlyAccount also proves the stale account is gone rather than kept beside the new one.
        assertEquals(name + " ", account.name);
        JsonObject me = (JsonObject) AccountFixture.call("GET", "/v3/me", null, data(account, "PARAM_JWT_TOKEN"))[1];
        assertEquals(name, me.get("username").getAsString());
        // PARAM_EMAIL equals the bare name typed here, not the address the user signed up with.
        assertEquals(name, data(account, "PARAM_EMAIL"));
    }

    @Test
    public void aWrongPasswordIsRefusedWithoutAnAccount() throws Exception {
        open();
        String name = AccountFixture.newName();
        AccountFixture.signUp(name, name + "@mail.example", "secret-42");

        press(R.id.login_button);
        press(R.id.signin_with_email_button);
        type(R.id.email, name + "@mail.example");
        // One character off the real password.
        type(R.id.password, "secret-43");
        activity.submit(null);

        // The toast comes only after the server answers, so it is waited for.
        waitFor(() -> ShadowToast.showedToast("Could not log in. Please check your username/password"));
        assertEquals(0, AccountManager.get(activity).getAccountsByType("com.brisaria").length);
        // No screen started and the password field still present: the form stays open for another
        // try.
        assertNull(nextStarted());
        assertNotNull(activity.findViewById(R.id.password));
    }

    private void fillSignup(String name, String email, String password, boolean terms) {
        // Sets every field on each call, so each refusal in the checks below comes only from the
        // one value changed from the good set.
        type(R.id.username, name);
        type(R.id.email, email);
        type(R.id.password, password);
        ((CheckBox) activity.findViewById(R.id.iagree)).setChecked(terms);
    }

    @Test
    public void signsUpWithEmailThenAsksTheInterest() throws Exception {
        open();
        String name = AccountFixture.newName();
        press(R.id.signup_button);
        press(R.id.signup_with_email_button);
        // The terms box is ticked; sign-up without it is refused, as another test shows.
        fillSignup(name, name + "@mail.example", "Secret-42", true);
        AccountFixture.png(activity, "signup_details");
        // createAccount is the Create account handler, called with a null view.
        activity.createAccount(null);

        waitForStart(SegmentationActivity.class);
        Account account = onlyAccount();
        // An email sign-up names the system account after the email, whereas the email sign-in
        // above names it after the user name.
        assertEquals(name + "@mail.example", account.name);
        assertEquals(name, data(account, "PARAM_USERNAME"));
        JsonObject me = (JsonObject) AccountFixture.call("GET", "/v3/me", null, data(account, "PARAM_JWT_TOKEN"))[1];
        assertEquals(name, me.get("username").getAsString());
        assertEquals(me.get("key").getAsString(), data(account, "PARAM_USER_UUID"));
    }

    @Test
    public void signUpRefusalsAreShownAndNoAccountIsMade() throws Exception {
        open();
        String taken = AccountFixture.newName();
        // Signed up first so that this name is taken on the server.
        AccountFixture.signUp(taken, taken + "@mail.example", "Secret-42");
        press(R.id.signup_button);
        press(R.id.signup_with_email_button);

        // The server's rules: letters and digits only; checked on the device, before any request.
        fillSignup("bad name", "bad@mail.example", "Secret-42", true);
        // The space in the name breaks the rule, and the toast is asserted at once, without
        // waiting.
        activity.createAccount(null);
        assertTrue(ShadowToast.showedToast("Username can only contain letters and digits"));

        // Only the email changes, to one without an @.
        fillSignup("goodname", "no-at-sign", "Secret-42", true);
        activity.createAccount(null);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.email_invalid)));

        // Six characters, below the eight the rule asks for.
        fillSignup("goodname", "good@mail.example", "secret", true);
        activity.createAccount(null);
        assertTrue(ShadowToast.showedToast("The password must have at least 8 characters"));

        // Every value is valid, but the terms box is unticked.
        fillSignup("goodname", "good@mail.example", "Secret-42", false);
        activity.createAccount(null);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.accept_terms)));

        // A name that passes the rules but is taken: the server's message is shown.
        fillSignup(taken, "other@mail.example", "Secret-42", true);
        // The refusal comes back over the network, so its toast is waited for.
        activity.createAccount(null);
        waitFor(() -> ShadowToast.showedToast("Username " + taken + " is taken"));
        // After five refusals, no account exists and no screen was started.
        assertEquals(0, AccountManager.get(activity).getAccountsByType("com.brisaria").length);
        assertNull(nextStarted());
    }

    /** Links a sign-in token of a provider to a new user on the server; returns the user name. */
    private static String linkedUser(String field, String token, String secretField, String secret) throws Exception {
        String name = AccountFixture.newName();
        JsonObject b = new JsonObject();
        b.addProperty("username", name);
        b.addProperty("email", name + "@mail.example");
        b.addProperty(field, token);
        // Only OpenStreetMap passes a secret field; the other providers pass null for both.
        if (secretField != null) b.addProperty(secretField, secret);
        // The server must accept the sign-up; the name returned is the one the screen must sign in
        // as.
        assertEquals(200, AccountFixture.call("POST", "/v3/signup", b.toString(), null)[0]);
        return name;
    }

    /** What the Facebook login screen hands back after the user accepts: a token result. */
    private void facebookAnswers(String token) throws Exception {
        // The Facebook login request the screen started; its request code and request object are
        // needed to build a matching result.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        Object request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // One hour ahead, used as the token's expiry times.
        Date later = new Date(System.currentTimeMillis() + 3_600_000L);
        // The user id fb-<token> matches the Profile id the tests set, tying the profile and the
        // token to one user.
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), "fb-" + token,
                Arrays.asList("email", "public_profile"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, later, new Date(), later);
        // The SDK's token-result factory is found by reflection and made accessible.
        Method result = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        // Delivered under the request code the screen chose, as the SDK's login screen would
        // return it.
        activity.onActivityResult(started.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, accessToken)));
    }

    /** What Google's account chooser hands back: the account with its ID token. */
    private void googleAnswers(String idToken, String email) throws Exception {
        ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        // Builds the signed-in account from JSON holding the ID token and the email the test
        // chose.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"g1\",\"tokenId\":\"" + idToken + "\",\"email\":\"" + email
                + "\",\"expirationTime\":\"9999999999\",\"obfuscatedIdentifier\":\"g1\",\"grantedScopes\":[]}");
        // The account goes back under the googleSignInAccount extra, with the screen's request
        // code.
        activity.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
    }

    /** What a provider's web sign-in screen (OSMLoginActivity, ArcGISLoginActivity) hands back. */
    private void webLoginAnswers(Class<?> screen, Intent result) {
        // Also checks that the screen started the expected provider screen before answering it.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        activity.onActivityResult(started.requestCode, Activity.RESULT_OK, result);
    }

    /** Waits until the screen starts the given activity (screens started before it are passed over). */
    private void waitForStart(Class<?> screen) throws InterruptedException {
        // An array so that the lambda can set it; it stays true once seen, because nextStarted
        // consumes intents and a later poll would not see the same one again.
        boolean[] seen = new boolean[1];
        waitFor(() -> {
            // Reads the intents started so far and stops at the wanted one; any intents after it
            // stay queued.
            for (Intent i = nextStarted(); i != null && !seen[0]; i = nextStarted()) {
                seen[0] = screen.getName().equals(i.getComponent().getClassName());
            }
            return seen[0];
        });
    }

    private void assertSignedIn(String username, String accountName) throws Exception {
        // Waits for the interest screen, then checks the one account by its name and by its token
        // against /v3/me.
        waitForStart(SegmentationActivity.class);
        Account account = onlyAccount();
        assertEquals(accountName, account.name);
        JsonObject me = (JsonObject) AccountFixture.call("GET", "/v3/me", null, data(account, "PARAM_JWT_TOKEN"))[1];
        assertEquals(username, me.get("username").getAsString());
        assertEquals(me.get("key").getAsString(), data(account, "PARAM_USER_UUID"));
    }

    /** The sign-up form a provider sign-up ends on: name and terms typed, then Create account. */
    private void finishProviderSignup(String name) throws Exception {
        // The sign-up form appears only after the provider's answer has been handled, so its
        // username field is waited for.
        waitFor(() -> activity.findViewById(R.id.username) != null);
        // A provider sign-up hides the password field.
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.password).getVisibility());
        type(R.id.username, name);
        ((CheckBox) activity.findViewById(R.id.iagree)).setChecked(true);
        activity.createAccount(null);
    }

    @Test
    public void signsInWithFacebook() throws Exception {
        open();
        String token = "fbtok-" + AccountFixture.newName();
        // A server user is already linked to this token, so sign-in succeeds.
        String name = linkedUser("facebook_access_token", token, null, null);
        press(R.id.login_button);
        press(R.id.signin_with_fb_button);
        // Facebook reports the profile of the token's user, then the login result.
        Profile.setCurrentProfile(new Profile("fb-" + token, "Ann", null, "Lee", "Ann Lee", null));
        // The token's user id matches the profile set above.
        facebookAnswers(token);
        // On sign-in the account is named after the user name.
        assertSignedIn(name, name);
    }

    @Test
    public void anUnknownFacebookAccountSignsUp() throws Exception {
        open();
        String token = "fbtok-" + AccountFixture.newName();
        String name = AccountFixture.newName();
        press(R.id.login_button);
        press(R.id.signin_with_fb_button);
        Profile.setCurrentProfile(new Profile("fb-" + token, "Ann", null, "Lee", "Ann Lee", null));
        facebookAnswers(token);

        // No user has this Facebook account: the screen turns to the Facebook sign-up, which asks
        // Facebook again and reads the email from the Graph API.
        waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivityForResult() != null);
        // The second request is answered with the same token.
        facebookAnswers(token);
        JSONObject me = new JSONObject().put("email", name + "@fb.example");
        // Hands the screen a Graph answer holding the email, since Facebook's executor runs
        // nothing here.
        activity.onCompleted(me, new GraphResponse(null, null, me.toString(), me));
        // The profile is set again before the sign-up form is finished.
        Profile.setCurrentProfile(new Profile("fb-" + token, "Ann", null, "Lee", "Ann Lee", null));
        finishProviderSignup(name);
        // The new account is named after the email from the Graph answer.
        assertSignedIn(name, name + "@fb.example");
    }

    @Test
    public void signsInWithGoogle() throws Exception {
        open();
        String token = "gtok-" + AccountFixture.newName();
        String name = linkedUser("google_id_token", token, null, null);
        press(R.id.login_button);
        press(R.id.signin_with_google_button);
        // This email differs from the linked user's, yet sign-in succeeds, so sign-in goes by the
        // ID token.
        googleAnswers(token, name + "@gmail.example");
        assertSignedIn(name, name);
    }

    @Test
    public void anUnknownGoogleAccountSignsUp() throws Exception {
        open();
        String token = "gtok-" + AccountFixture.newName();
        String name = AccountFixture.newName();
        press(R.id.login_button);
        press(R.id.signin_with_google_button);
        googleAnswers(token, name + "@gmail.example");
        // Refused: the screen turns to the Google sign-up, which asks for the account again.
        waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivityForResult() != null);
        googleAnswers(token, name + "@gmail.example");
        // The sign-up form is filled with the email Google reported.
        assertEquals(name + "@gmail.example", ((TextView) activity.findViewById(R.id.email)).getText().toString());
        finishProviderSignup(name);
        assertSignedIn(name, name + "@gmail.example");
    }

    @Test
    public void signsInWithOpenStreetMap() throws Exception {
        open();
        String token = "osm-" + AccountFixture.newName();
        // An OpenStreetMap user is linked by both the token and the secret.
        String name = linkedUser("osm_access", token, "osm_access_secret", "s3cret");
        press(R.id.login_button);
        press(R.id.signin_with_osm_button);
        // The provider screen answers with token and token_secret extras.
        webLoginAnswers(OSMLoginActivity.class, new Intent().putExtra("token", token).putExtra("token_secret", "s3cret"));
        assertSignedIn(name, name);
    }

    @Test
    public void anUnknownOpenStreetMapAccountSignsUpAfterConsent() throws Exception {
        open();
        String token = "osm-" + AccountFixture.newName();
        String name = AccountFixture.newName();
        press(R.id.login_button);
        press(R.id.signin_with_osm_button);
        webLoginAnswers(OSMLoginActivity.class, new Intent().putExtra("token", token).putExtra("token_secret", "s3cret"));

        // Refused: a dialog asks to sign up with OpenStreetMap; OK opens the OSM screen again.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivityForResult() != null);
        // The second answer carries the same token and secret.
        webLoginAnswers(OSMLoginActivity.class, new Intent().putExtra("token", token).putExtra("token_secret", "s3cret"));
        // The OpenStreetMap answer holds no email, so the test types one before finishing.
        type(R.id.email, name + "@osm.example");
        finishProviderSignup(name);
        assertSignedIn(name, name + "@osm.example");
    }

    @Test
    public void signsInWithArcGis() throws Exception {
        open();
        String token = "esri-" + AccountFixture.newName();
        String name = linkedUser("arcgis_auth", token, null, null);
        press(R.id.login_button);
        press(R.id.signin_with_arcgis_button);
        // ArcGIS answers with a single access_token extra.
        webLoginAnswers(ArcGISLoginActivity.class, new Intent().putExtra("access_token", token));
        assertSignedIn(name, name);
    }

    @Test
    public void forgotPasswordAndTheTermsLinksOpenTheBrowser() throws Exception {
        open();
        press(R.id.login_button);
        press(R.id.signin_with_email_button);
        // Forgot password opens a browser page instead of an in-app form.
        activity.forgotPassword(null);
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.streetview-app.example/app?forgotpassword=true", browser.getDataString());

        // Back leaves the login form so that the sign-up button can be pressed.
        activity.onBackPressed();
        press(R.id.signup_button);
        press(R.id.signup_with_email_button);
        CheckBox terms = activity.findViewById(R.id.iagree);
        StringBuilder opened = new StringBuilder();
        // Clicks each link span in the terms box in order and records the URL each opens; two
        // links are expected, terms then privacy.
        for (URLSpan link : ((Spanned) terms.getText()).getSpans(0, terms.getText().length(), URLSpan.class)) {
            link.onClick(terms);
            opened.append(nextStarted().getDataString()).append(' ');
        }
        assertEquals("http://streetview-app.example/terms.html?locked=true http://streetview-app.example/privacy.html?locked=true ",
                opened.toString());
    }
}
