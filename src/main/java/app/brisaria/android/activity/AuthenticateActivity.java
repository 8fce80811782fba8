/*
 * Runs the account screen, which switches between sign-up and login layouts and passes credentials
 * from email forms, Facebook, Google, OSM and ArcGIS flows to BrisariaAccountManager or
 * SignupTask. A MODE value, taken from the launch intent or from button presses, goes through
 * setMode, which either inflates a layout or launches a provider activity. Provider activities
 * report back through onActivityResult, matched by the RC_ request codes. Facebook results arrive
 * through the callback manager, the LoginResult callbacks and a Graph "me" request. Tokens and
 * emails gathered along the way are held in fields until createAccount sends them, and username
 * and password rules are applied only once the GetSignupRequirements fetch started in onCreate has
 * stored a result.
 */
package app.brisaria.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.brisaria.R;
import app.brisaria.android.account.MODE;
import app.brisaria.android.account.BrisariaAccountManager;
import app.brisaria.android.account.BrisariaServerFacade;
import app.brisaria.android.account.SignupRequirements;
import app.brisaria.android.account.SignupTask;
import app.brisaria.android.analytics.BusinessEvent;
import app.brisaria.android.analytics.LoggingKt;
import app.brisaria.android.events.OnboardingEvent;
import app.brisaria.android.ui.AuthAlertDialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * The Login/Sign-up activity.
 */
public class AuthenticateActivity extends FragmentActivity implements
        FacebookCallback<LoginResult>, View.OnFocusChangeListener, GraphRequest.GraphJSONObjectCallback {

    /**
     * Extra key that submit reads from the launch intent and passes to the login call as the
     * account type; the value may be null when the caller did not set it.
     */
    public static final String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";
    public static final String ARG_AUTH_TYPE = "AUTH_TYPE";
    public static final String ARG_ACCOUNT_NAME = "ACCOUNT_NAME";
    public static final String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";

    /**
     * Extra key holding the int value of a MODE; onCreate falls back to MODE.NOT_SET.value when
     * the extra is absent, which shows the auth_start layout.
     */
    public static final String LOGIN_MODE = "login_mode";

    public static final String PARAM_USER_PASS = "USER_PASS";
    public static final String PARAM_USERNAME = "PARAM_USERNAME";
    /**
     * Extra read in onCreate as an email supplied by the caller; a missing extra becomes the empty
     * string.
     */
    public static final String PARAM_EMAIL = "PARAM_EMAIL";
    public static final String PARAM_USER_UUID = "PARAM_USER_UUID";
    public static final String PARAM_UPLOAD_TOKEN = "PARAM_UPLOAD_TOKEN";
    public static final String PARAM_JWT_TOKEN = "PARAM_JWT_TOKEN";

    /**
     * Passed to requestIdToken so that a successful Google sign-in result carries an ID token for
     * this client ID, which handleGoogleLogin and handleGoogleSignUp then forward.
     */
    public static final String GOOGLE_CLIENT_SERVER_ID = "YOUR_GOOGLE_CLIENT_SERVER_ID.apps.googleusercontent.com";

    /**
     * Views registered by addTextView, keyed by view ID; getTextView returns null for an ID never
     * registered. Entries stay after setView swaps the layout, until addTextView registers the
     * same ID again from the new layout.
     */
    private Map<Integer, TextView> textViews = new HashMap<Integer, TextView>();
    /**
     * Set by fetchSignupViews; createAccount refuses to continue until this box is checked.
     */
    private CheckBox termsAndConditions;
    /**
     * Created once in initFacebook; onActivityResult forwards every result to it so the
     * LoginManager callback registered in setupFacebookSignup can fire.
     */
    private CallbackManager facebookCallbackManager;
    public static final int MIN_PASSWORD_LENGTH = 5;
    public static final int MIN_USERNAME_LENGTH = 3;

    private static final String OSM_PERMISSION_DLG = "OSMPermissionDialog";
    private ProgressDialog progress;
    /**
     * Kept from onSuccess so that requestFBEmail can use its access token and onCompleted can pass
     * it on.
     */
    private LoginResult fbLoginResult;
    /**
     * At most one tracker is live: startFBProfileTracker stops the previous one before replacing
     * it, and onDestroy stops the last one.
     */
    private ProfileTracker profileTracker;
    private String TAG;
    private GoogleApiClient mGoogleApiClient;

    private GoogleSignInOptions gso;
    /**
     * OSM token pair stored by handleOSMSignUp and sent by createAccount in SIGNUP_OSM mode.
     */
    private String osmToken;
    private String osmTokenSecret;
    /**
     * Google ID token stored by handleGoogleSignUp and sent by createAccount in SIGNUP_GOOGLE
     * mode.
     */
    private String googleToken;
    /**
     * Set on every setView call and read only by the onBackPressed log line.
     */
    private int currentViewId;
    /**
     * Current flow; setMode writes it together with the layout, while onMessage can also set it
     * directly to SIGNUP_OSM without changing the layout.
     */
    private MODE mode;
    /**
     * Never null after onCreate: it starts as the intent extra or "", and onCompleted replaces it
     * with optString, which yields "" when the email field is absent.
     */
    private String providedEmail;
    /**
     * Null until GetSignupRequirements completes, and still null if that fetch threw; while it is
     * null, createAccount skips the username and password rules but still checks the email.
     */
    private SignupRequirements signupRequirements;

    private static final int RC_GOOGLE_PICK_ACCOUNT = 9003;
    /**
     * Each distinct request code lets onActivityResult tell apart results from the Google, OSM and
     * ArcGIS activities launched here.
     */
    public static final int RC_SIGN_IN_GOOGLE = 9001;
    private static final int RC_SIGN_UP_GOOGLE = 9006;
    private static final int RC_SIGN_IN_ARCGIS = 9007;
    private static final int RC_SIGN_IN_OSM = 9002;
    private static final int RC_GOOGLE_AUTHORIZATION = 9004;

    /**
     * Request code used as a key for receiving the OSM sign-up result
     */
    private static final int RC_SIGN_UP_OSM = 9005;

    /**
     * Result data from the most recent onActivityResult call; onMessage turns a login event into a
     * sign-up only when this is non-null.
     */
    private Intent intent;
    private OSMLoginManager osmLoginManager;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        TAG = this.getClass().getSimpleName();

        overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);

        progress = new ProgressDialog(this);
        // Read into a local first, so the mode field holds nothing until setMode stores this
        // value.
        final MODE mode = MODE.getMode(
                getIntent().getIntExtra(LOGIN_MODE, MODE.NOT_SET.value));

        BrisariaLogger.d(TAG, "onCreate() " + mode);

        // Normalised to the empty string so that later trim() calls on providedEmail never see
        // null.
        providedEmail = getIntent().getStringExtra(PARAM_EMAIL) != null ? getIntent().getStringExtra(PARAM_EMAIL) : "";

        setMode(mode);

        initFacebook();
        initArcGis();
        initOSM();
        initGoogle();
        // Asynchronous: the progress dialog shows until the requirements arrive, so validation
        // rules may still be missing if the user submits the form quickly.
        getSignupRequirements();

        // Registered so that onMessage receives OnboardingEvents; onDestroy unregisters after
        // super.onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Stops the tracker so that its profile callback cannot start a login after the activity
        // is gone.
        if (profileTracker != null) {
            profileTracker.stopTracking();
        }
        // Dismissed here because a dialog still showing when its activity is destroyed leaks its
        // window.
        if (progress != null) {
            progress.dismiss();
        }
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Builds sign-in options that request the email and an ID token, then an auto-managed
     * GoogleApiClient tied to this activity's lifecycle. adjustToGoogleSignup,
     * adjustToGoogleSignin and signInGoogle all build their sign-in intents from mGoogleApiClient.
     * Connection failures from the auto-manage listener and from the extra listener both end up as
     * a toast.
     */
    private void initGoogle() {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(GOOGLE_CLIENT_SERVER_ID)
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        BrisariaLogger.d(TAG, "connection failed");
                        toast(getString(R.string.google_connection_failed) + connectionResult);
                    }
                })
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        BrisariaLogger.d(TAG, "google connected");
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        toast(getString(R.string.google_connection_suspended));
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        toast(getString(R.string.google_connection_failed) + " " + connectionResult);
                    }
                })
                .build();

    }


    private void initArcGis() {
    }


    private void initOSM() {
        // Only fetches the shared OSMLoginManager instance; the OSM sign-in itself runs in
        // OSMLoginActivity.
        osmLoginManager = OSMLoginManager.getInstance();
    }

    /**
     * Guards let this run repeatedly: the SDK is initialised at most once per process, and the
     * callback manager at most once per activity instance.
     */
    private void initFacebook() {
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(getApplicationContext());
        }
        if (facebookCallbackManager == null) {
            facebookCallbackManager = CallbackManager.Factory.create();
        }
    }

    private void setupFacebookSignup() {
        // Logging out first clears any current Facebook token, so the following call starts a new
        // login that asks for the email and public_profile permissions.
        LoginManager.getInstance().logOut();
        LoginManager loginManager = LoginManager.getInstance();
        loginManager
                .logInWithReadPermissions(this, (Arrays.asList("email", "public_profile")));
        // Registering after starting the login still works, because the login result only comes
        // back later through onActivityResult and facebookCallbackManager.
        loginManager.registerCallback(facebookCallbackManager, this);

        // Dismissed later by onCancel, onError, onCompleted or the profile-present branch of
        // startFBLoginTask.
        progress.show();
    }


    private void getSignupRequirements() {
        GetSignupRequirements signupRequirementsTask = new GetSignupRequirements();
        signupRequirementsTask.execute();

    }


    /**
     * Each mode either inflates a layout (SIGNUP, LOGIN, NOT_SET and the email modes) or starts an
     * external flow. The provider login modes leave the current layout in place; for example
     * LOGIN_GOOGLE just launches the Google sign-in intent. Only SIGNUP logs the AccountInitiated
     * business event.
     */
    private void setMode(MODE mode) {
        this.mode = mode;

        switch (this.mode) {
            case SIGNUP:
                LoggingKt.logBusinessEvent(this, BusinessEvent.AccountInitiated.INSTANCE);
                setView(R.layout.signup_first);
                break;
            case LOGIN:
                setView(R.layout.login_first);
                break;
            case SIGNUP_EMAIL:
                adjustToEmailSignup();
                break;
            case LOGIN_EMAIL:
                adjustToEmailLogin();
                break;
            case SIGNUP_FB:
                adjustToFbSignup();
                break;
            case LOGIN_FB:
                adjustToFbLogin();
                break;
            case SIGNUP_GOOGLE:
                adjustToGoogleSignup();
                break;
            case LOGIN_GOOGLE:
                adjustToGoogleSignin();
                break;
            case SIGNUP_OSM:
                adjustToOSMSignup();
                break;
            case LOGIN_OSM:
                adjustToOSMSignin();
                break;
            case LOGIN_ARCGIS:
                adjustToArcgisSingin();
                break;
            case NOT_SET:
                setView(R.layout.auth_start);
                break;
        }
    }

    private void adjustToFbLogin() {
        // Each provider entry point checks connectivity first and shows an alert instead of
        // starting the flow when offline; login and sign-up differ only in the alert text.
        if (!Utils.isOnline(this)) {
            showAlert(R.string.offline, R.string.make_sure_you_have_a_data_connection_sign_in);
        } else {
            setupFacebookSignup();
        }
    }


    /**
     * Records the layout ID and inflates it, then loads the raw background resource with Glide
     * only when the new layout contains a background_image view.
     */
    private void setView(int viewId) {
        currentViewId = viewId;
        setContentView(viewId);

        View backgroundImageView = findViewById(R.id.background_image);
        if (backgroundImageView != null) {
            ImageView imageView = (ImageView) backgroundImageView;
            DrawableImageViewTarget imageViewTarget = new DrawableImageViewTarget(imageView);
            Glide.with(this).load(R.raw.dutone_base).into(imageViewTarget);
        }
    }

    /**
     * Runs after the Graph response: an email from Facebook hides the email field, because
     * createAccount will take it from providedEmail through getFBEmail. A missing email shows the
     * field so the user can type one. Nothing happens if the sign-up views were never registered.
     */
    private void gotFBProfile(LoginResult loginResult, String email) {
        if (getTextView(R.id.email) == null) {
            BrisariaLogger.d(TAG, "Could not find email TextView");
            return;
        }
        if (email != null && email.length() > 0) {
            getTextView(R.id.email).setVisibility(View.GONE);
        } else {
            getTextView(R.id.email).setVisibility(View.VISIBLE);
        }
    }

    private void adjustToFbSignup() {
        if (!Utils.isOnline(this)) {
            showAlert(R.string.offline, R.string.make_sure_you_have_a_data_connection_signup);
        } else {
            setupFacebookSignup();
        }
    }

    private void adjustToOSMSignup() {

        if (!Utils.isOnline(this)) {
            showAlert(R.string.offline, R.string.make_sure_you_have_a_data_connection_signup);
        } else {
            // The OSM activity is launched first and the sign-up form is inflated underneath it,
            // with the password hidden. The token pair comes back through RC_SIGN_UP_OSM and is
            // stored by handleOSMSignUp.
            Intent intent = new Intent(this, OSMLoginActivity.class);
            startActivityForResult(intent, RC_SIGN_UP_OSM);

            setView(R.layout.signup_details);
            fetchSignupViews(false);
        }
    }

    private void adjustToOSMSignin() {

        if (!Utils.isOnline(this)) {
            showAlert(R.string.offline, R.string.make_sure_you_have_a_data_connection_sign_in);
        } else {
            Intent intent = new Intent(this, OSMLoginActivity.class);
            startActivityForResult(intent, RC_SIGN_IN_OSM);
        }
    }

    private void adjustToGoogleSignup() {

        if (!Utils.isOnline(this)) {
            showAlert(R.string.offline, R.string.make_sure_you_have_a_data_connection_signup);
        } else {

            // Signing out clears the account remembered by the client, so the sign-in intent asks
            // for an account again. A failure here is only logged, and the sign-in still starts.
            try {
                Auth.GoogleSignInApi.signOut(mGoogleApiClient);
            } catch (Exception e) {
                BrisariaLogger.e(TAG, "couldn't sign out of google", e);
            }

            // The result returns as RC_SIGN_UP_GOOGLE, and handleGoogleSignUp fills the form shown
            // next with the account email.
            startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient), RC_SIGN_UP_GOOGLE);

            setView(R.layout.signup_details);
            fetchSignupViews(false);
        }
    }

    private void adjustToGoogleSignin() {

        if (!Utils.isOnline(this)) {
            showAlert(R.string.offline, R.string.make_sure_you_have_a_data_connection_sign_in);
        } else {
            startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient), RC_SIGN_IN_GOOGLE);
        }

    }


    /**
     * Makes the view visible and caches it for getTextView. It returns null when the current
     * layout lacks the ID, so callers that chain a call on the result need that ID in the layout.
     */
    private TextView addTextView(int textview) {
        TextView textView1 = (TextView) findViewById(textview);
        if (textView1 == null) {
            BrisariaLogger.d(TAG, "Could not find textview with ID " + textview);
        } else {
            textView1.setVisibility(View.VISIBLE);
            textViews.put(textview, textView1);
        }
        return textView1;
    }

    private TextView getTextView(int textview) {
        return textViews.get(textview);
    }


    /**
     * Registers the sign-up fields. The password field is shown only when isFullView is true
     * (email sign-up); provider sign-ups hide it because they send a token instead.
     */
    private void fetchSignupViews(boolean isFullView) {
        addTextView(R.id.password).setOnFocusChangeListener(this);
        addTextView(R.id.username).setOnFocusChangeListener(this);
        addTextView(R.id.email).setOnFocusChangeListener(this);
        TabbedMainActivity.setViewVisibility(this, findViewById(R.id.password), isFullView);
        termsAndConditions = (CheckBox) findViewById(R.id.iagree);
        // Builds the agreement text as HTML with two anchor tags; LinkMovementMethod below makes
        // those anchors open when tapped instead of toggling the box.
        termsAndConditions.setText(
                Html.fromHtml(getString(R.string.iagree) + " <a href=\"http://streetview-app.example/terms.html?locked=true\"><b>" +
                        getString(R.string.terms_and_conditions) + "</b></a> " +
                        getString(R.string.and) + " <a href=\"http://streetview-app.example/privacy.html?locked=true\"><b>" +
                        getString(R.string.privacy) + "</b></a>"));
        termsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());
        addTextView(R.id.enter_text);
    }


    /**
     * Registers the login fields; submit later reads the email and password views from the cache.
     */
    private void fetchLoginViews() {
        addTextView(R.id.title);
        addTextView(R.id.email).setOnFocusChangeListener(this);
        addTextView(R.id.password).setOnFocusChangeListener(this);
    }

    private void adjustToEmailSignup() {
        setView(R.layout.signup_details);
        fetchSignupViews(true);
    }


    private void adjustToEmailLogin() {
        setView(R.layout.login_details);
        fetchLoginViews();

    }

    /**
     * Validates the form in this order: username, email, password (email sign-up only), then the
     * terms checkbox, showing a toast and stopping at the first failure. It then starts SignupTask
     * with the username and email followed by the mode's credential: a password, the Google token,
     * or the OSM token and secret.
     */
    public void createAccount(View view) {
        String userName = getTextView(R.id.username).getText().toString().trim();
        String email = null;
        String password = null;

        if (signupRequirements != null) {
            if (!validateUserName(userName)) {
                return;
            }
        }

        switch (mode) {
            case SIGNUP_EMAIL:
                email = getTextView(R.id.email).getText().toString().trim();
                password = getTextView(R.id.password).getText().toString().trim();
                break;
            case SIGNUP_FB:
                // getFBEmail(null) returns providedEmail only when it is non-blank; otherwise it
                // returns null and the typed field is used, e.g. providedEmail "" falls through to
                // the field text.
                email = getFBEmail(null);
                if (email == null) {
                    email = getTextView(R.id.email).getText().toString().trim();
                }
                break;
            case SIGNUP_OSM:
                email = getTextView(R.id.email).getText().toString().trim();
                break;
            case SIGNUP_GOOGLE:
                email = getTextView(R.id.email).getText().toString().trim();
                break;
            default:
                BrisariaLogger.d(TAG, "Invalid mode: " + mode);
        }

        if (!validateEmail(email)) {
            return;
        }

        // Only email sign-up collects a password, so a non-null password below means the email
        // branch and everything else is a provider sign-up.
        if (mode == MODE.SIGNUP_EMAIL) {
            if (signupRequirements != null) {
                if (!validatePassword(password)) {
                    return;
                }
            }
        }

        if (!termsAndConditions.isChecked()) {
            Toast.makeText(this, getText(R.string.accept_terms), Toast.LENGTH_LONG).show();
            return;
        }

        BrisariaLogger.d(TAG, "Signup using " + userName + ", " + email);

        if (password != null) {
            if (!Utils.isOnline(this)) {
                showAlert(R.string.offline, R.string.make_sure_you_have_a_data_connection_signup);
            } else {
                // Arguments are positional: username, email, password.
                new SignupTask(this, mode).execute(userName, email, password);
            }
        } else {
            // Provider sign-ups send the values stored earlier by handleGoogleSignUp or
            // handleOSMSignUp; Facebook sends only the username and email.
            switch (mode) {
                case SIGNUP_FB:
                    new SignupTask(this, mode).execute(userName, email);
                    break;
                case SIGNUP_GOOGLE:
                    new SignupTask(this, mode).execute(userName, email, googleToken);
                    break;
                case SIGNUP_OSM:
                    new SignupTask(this, mode).execute(userName, email, osmToken, osmTokenSecret);
                    break;
                default:
                    new SignupTask(this, mode).execute(userName, email);
                    break;
            }
        }

    }

    /**
     * Returns providedEmail when it has non-space characters, otherwise def.
     */
    private String getFBEmail(String def) {
        return providedEmail != null && providedEmail.trim().length() != 0 ? providedEmail : def;
    }

    /**
     * Applies the server-supplied minimum length, maximum length and regex validations in that
     * order. Each pattern is case-insensitive and uses find(), so a match anywhere in the name
     * passes. Only validations with an index below getMatch_checks_no() can fail. For example,
     * with three validations and match_checks_no 2, a name failing only the third is still
     * accepted.
     */
    private boolean validateUserName(final String username) {
        SignupRequirements.VerificationRequirements usernameRequirements = signupRequirements.getUsername();

        int minUsernameLength = usernameRequirements.getMinimum_length();
        if (username == null || username.length() < minUsernameLength) {
            Toast.makeText(this, String.format(getString(R.string.username_too_short), minUsernameLength), Toast.LENGTH_LONG).show();
            return false;
        }

        int maxUsernameLength = usernameRequirements.getMaximum_length();
        if (username == null || username.length() > maxUsernameLength) {
            Toast.makeText(this, String.format(getString(R.string.username_too_long), maxUsernameLength), Toast.LENGTH_LONG).show();
            return false;
        }

        // Only the first getMatch_checks_no() validations are mandatory
        int checkIndex = 0;
        for (SignupRequirements.Validation validation : usernameRequirements.getValidations()) {

            String regexp = validation.getExpression();
            Pattern pattern = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);
            if (!pattern.matcher(username).find() && checkIndex < usernameRequirements.getMatch_checks_no()) {
                Toast.makeText(this, "Username " + validation.getFailure_message(), Toast.LENGTH_LONG).show();
                return false;
            }
            ++checkIndex;
        }

        return true;
    }


    private boolean validateEmail(final String email) {
        if (email == null || email.length() == 0 || !email.contains("@") || !email.contains(".")) {

            Toast.makeText(this, R.string.email_invalid, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }


    /**
     * Same scheme as validateUserName, applied to the password rules. For example, with
     * minimum_length 5, "abcd" fails with the too-short message formatted with 5.
     */
    private boolean validatePassword(final String password) {
        int minPasswordLength = signupRequirements.getPassword().getMinimum_length();
        if (password == null || password.length() < minPasswordLength) {
            Toast.makeText(this, String.format(getString(R.string.password_too_short), minPasswordLength), Toast.LENGTH_LONG).show();
            return false;
        }

        int maxPasswordLength = signupRequirements.getPassword().getMaximum_length();
        if (password.length() > maxPasswordLength) {
            Toast.makeText(this, String.format(getString(R.string.password_too_long), maxPasswordLength), Toast.LENGTH_LONG).show();
            return false;
        }

        // Only the first getMatch_checks_no() validations are mandatory
        int checkIndex = 0;
        for (SignupRequirements.Validation validation : signupRequirements.getPassword().getValidations()) {

            String regexp = validation.getExpression();
            Pattern pattern = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);
            if (!pattern.matcher(password).find() && checkIndex < signupRequirements.getPassword().getMatch_checks_no()) {
                Toast.makeText(this, "Password " + validation.getFailure_message(), Toast.LENGTH_LONG).show();
                return false;
            }
            ++checkIndex;
        }

        return true;
    }

    /**
     * Back from any mode other than NOT_SET returns to the auth_start layout instead of leaving.
     * Back again from NOT_SET finishes the activity with RESULT_CANCELED. For example,
     * SIGNUP_EMAIL, then NOT_SET, then the activity exits.
     */
    @Override
    public void onBackPressed() {
        BrisariaLogger.d(TAG, "onBackPressed() " + mode + ", " + currentViewId);

        switch (mode) {
            case NOT_SET:
                setResult(RESULT_CANCELED);
                super.onBackPressed();
                break;
            default:
                setMode(MODE.NOT_SET);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Kept for onMessage, which needs some returned data before converting a provider login
        // into a sign-up.
        intent = data;

        // Every result goes to the Facebook manager, which ignores request codes it has no
        // callback for; the branches below then act on their own request codes.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);

        // Success fills the sign-up form with the Google email and stores the ID token; failure
        // toasts and returns to the SIGNUP chooser.
        if (requestCode == RC_SIGN_UP_GOOGLE && data != null) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                // Google Sign-In was successful
                GoogleSignInAccount acct = result.getSignInAccount();
                handleGoogleSignUp(acct.getEmail(), acct.getIdToken());
            } else {
                BrisariaLogger.d(TAG, "Google signup result failed: " + result.getStatus());
                toast(getString(R.string.google_could_not_connect));
                setMode(MODE.SIGNUP);
            }
        }


        // The OSM activity returns its token pair in the "token" and "token_secret" extras, which
        // go straight to a LOGIN_OSM login.
        if (requestCode == RC_SIGN_IN_OSM && data != null) {
            String osmToken = data.getStringExtra("token");
            String osmTokenSecret = data.getStringExtra("token_secret");

            handleOSMSignIn(osmToken, osmTokenSecret);
        }

        // Only the ArcGIS branch also requires RESULT_OK; the other branches run whenever data is
        // non-null.
        if (requestCode == RC_SIGN_IN_ARCGIS && resultCode == RESULT_OK && data != null) {
            String token = data.getStringExtra("access_token");
            handleToArcgisSingin(token);
        }

        if (requestCode == RC_SIGN_UP_OSM && data != null) {
            String osmToken = data.getStringExtra("token");
            String osmTokenSecret = data.getStringExtra("token_secret");
            handleOSMSignUp(osmToken, osmTokenSecret);
        }

        // Success passes only the ID token on to a LOGIN_GOOGLE login; failure toasts and returns
        // to the LOGIN chooser.
        if (requestCode == RC_SIGN_IN_GOOGLE && data != null) {

            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            if (result.isSuccess()) {
                // Google Sign-In was successful
                final String googleToken = result.getSignInAccount().getIdToken();

                handleGoogleLogin(googleToken);
            } else {
                BrisariaLogger.d(TAG, "Google login result failed: " + result.getStatus());
                toast(getString(R.string.google_could_not_connect));
                setMode(MODE.LOGIN);
            }
        }

    }

    /**
     * A missing ID token is handled like a failed sign-in: a toast, then a return to the LOGIN
     * chooser.
     */
    private void handleGoogleLogin(String googleToken) {
        if (googleToken == null) {
            BrisariaLogger.d(TAG, "Google token null: ");
            toast(getString(R.string.google_could_not_connect));
            setMode(MODE.LOGIN);
        } else {
            BrisariaAccountManager.getInstance().login(this, MODE.LOGIN_GOOGLE, googleToken);
        }
    }

    /**
     * Posts to the UI thread so that callbacks running on other threads can call it.
     */
    private void toast(final String msg) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void handleOSMSignIn(String osmToken, String osmTokenSecret) {
        BrisariaAccountManager.getInstance().login(this, MODE.LOGIN_OSM, osmToken, osmTokenSecret);
    }


    /**
     * Sign-up does not start here: the password field is hidden and the tokens are kept until the
     * user completes the form and createAccount sends them.
     */
    private void handleOSMSignUp(String osmToken, String osmTokenSecret) {
        TextView passwordEdt = getTextView(R.id.password);
        if (passwordEdt != null) {
            passwordEdt.setVisibility(View.GONE);
        }
        this.osmToken = osmToken;
        this.osmTokenSecret = osmTokenSecret;
    }

    /**
     * Runs on the UI thread because it touches views. It hides the password, stores the token and
     * pre-fills the email field, which createAccount reads in SIGNUP_GOOGLE mode.
     */
    private void handleGoogleSignUp(final String email, final String token) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getTextView(R.id.password).setVisibility(View.GONE);
                googleToken = token;
                getTextView(R.id.email).setText(email);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Handles onClick event on buttons.
     */
    public void buttonPressed(View view) {

        BrisariaLogger.d(TAG, "buttonPressed() " + view.getId());

        switch (view.getId()) {
            case R.id.signup_button:
                setMode(MODE.SIGNUP);
                break;
            case R.id.signup_with_email_button:
                setMode(MODE.SIGNUP_EMAIL);
                break;
            case R.id.signup_with_fb_button:
                setMode(MODE.SIGNUP_FB);
                break;
            case R.id.signup_with_osm_button:
                setMode(MODE.SIGNUP_OSM);
                break;
            case R.id.signup_with_google_button:
                setMode(MODE.SIGNUP_GOOGLE);
                break;
            case R.id.login_button:
                setMode(MODE.LOGIN);
                break;
            case R.id.signin_with_email_button:
                setMode(MODE.LOGIN_EMAIL);
                break;
            case R.id.signin_with_fb_button:
                setMode(MODE.LOGIN_FB);
                break;
            case R.id.signin_with_osm_button:
                setMode(MODE.LOGIN_OSM);
                break;
            case R.id.signin_with_arcgis_button:
                setMode(MODE.LOGIN_ARCGIS);
                break;
            case R.id.signin_with_google_button:
                setMode(MODE.LOGIN_GOOGLE);
                break;
            case R.id.alreadyMember:
                setMode(MODE.LOGIN);
                break;
        }
    }

    /**
     * Handles onClick event on button.
     */
    public void submit(View view) {

        final String userName =
                getTextView(R.id.email).getText().toString().trim().toLowerCase();
        final String userPass = getTextView(R.id.password).getText().toString().trim();
        if (userName == null || userName.length() == 0) {
            toast(getString(R.string.login_name_cannot_be_empty));
            return;
        } else if (userPass == null || userPass.length() == 0) {
            toast(getString(R.string.password_cannot_be_empty));
            return;
        }

        final String accountType = getIntent().getStringExtra(ARG_ACCOUNT_TYPE);
        if (!Utils.isOnline(this)) {
            showAlert(R.string.offline, R.string.make_sure_you_have_a_data_connection_sign_in);
        } else {
            // The email login is sent with MODE.SIGNUP_EMAIL and the account type extra from the
            // launch intent.
            BrisariaAccountManager.getInstance().login(this, MODE.SIGNUP_EMAIL, userName, userPass, accountType);
        }
    }

    public void forgotPassword(View view) {
        if (!Utils.isOnline(this)) {
            showAlert(R.string.offline, R.string.make_sure_you_have_a_data_connection);
        } else {
            // Tries the Chrome package first, then the stock browser package, and finally clears
            // the package so any app that handles the VIEW intent can open the page.
            Intent intent = new Intent("android.intent.action.VIEW",
                    Uri.parse("https://www.streetview-app.example/app?forgotpassword=true"));
            intent.setPackage("com.android.chrome");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                intent.setPackage("com.google.android.browser");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e1) {
                    intent.setPackage(null);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Launches the ArcGIS login activity; onActivityResult needs RESULT_OK and an "access_token"
     * extra before handleToArcgisSingin runs.
     */
    public void adjustToArcgisSingin() {

        Intent intent = new Intent(this, ArcGISLoginActivity.class);
        startActivityForResult(intent, RC_SIGN_IN_ARCGIS);
    }

    public void handleToArcgisSingin(final String token) {
        BrisariaLogger.d(TAG, "ArcGIS login");
        BrisariaAccountManager.getInstance().login(this, MODE.LOGIN_ARCGIS, token);
    }



    /**
     * Same sign-in intent as adjustToGoogleSignin, but with no connectivity check.
     */
    public void signInGoogle() {
        startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient), RC_SIGN_IN_GOOGLE);
    }


    /**
     * If the SDK already holds a current profile, it logs in at once with the current access token
     * and mode, and dismisses the progress dialog. Otherwise a profile tracker waits for the
     * profile to arrive.
     */
    private void startFBLoginTask() {
        // In case we have an profile (previously logged in).
        if (Profile.getCurrentProfile() != null) {
            progress.dismiss();
            BrisariaLogger.d(TAG, "Got facebook profile, starting logintask");
            BrisariaAccountManager.getInstance().login(this, mode,
                    AccessToken.getCurrentAccessToken().getToken());
        } else {
            BrisariaLogger.d(TAG, "No facebook profile");
            startFBProfileTracker();
        }
    }

    /**
     * For sign-up, it shows the details form with the password and email hidden. It then starts
     * both the profile tracker and the Graph email request, and gotFBProfile reveals the email
     * field if Graph returns no email. Every other mode goes straight to a login.
     */
    @Override
    public void onSuccess(LoginResult loginResult) {

        fbLoginResult = loginResult;
        BrisariaLogger.d(TAG, "SIGNUP_FB onSuccess() ");

        switch (mode) {

            case SIGNUP_FB:
                setView(R.layout.signup_details);
                fetchSignupViews(false);
                getTextView(R.id.password).setVisibility(View.GONE);
                getTextView(R.id.email).setVisibility(View.GONE);

                startFBProfileTracker();
                requestFBEmail();
                break;

            default:
                startFBLoginTask();
                break;

        }

    }

    /**
     * Asks Graph for the email and picture fields of the logged-in user; the response comes back
     * to onCompleted, because this activity is the GraphJSONObjectCallback.
     */
    private void requestFBEmail() {
        BrisariaLogger.d(TAG, "requestFBEmail()");

        GraphRequest request = GraphRequest.newMeRequest(
                fbLoginResult.getAccessToken(),
                this);
        Bundle parameters = new Bundle();
        parameters.putString("fields", "email,picture");
        request.setParameters(parameters);
        request.executeAsync();
    }


    /**
     * One-shot tracker: on the first profile change it stops itself, stores and refreshes the
     * profile, and then sends the access token and providedEmail as a SIGNUP_FB login.
     * providedEmail holds the Graph email only if onCompleted ran before the profile arrived.
     */
    private void startFBProfileTracker() {
        if (profileTracker != null) {
            profileTracker.stopTracking();
        }
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {

                BrisariaLogger.d(TAG, "onCurrentProfileChanged()");
                stopTracking();
                Profile.setCurrentProfile(currentProfile);
                Profile.fetchProfileForCurrentAccessToken();
                if (Profile.getCurrentProfile() != null) {
                    // Send access token...
                    BrisariaAccountManager.getInstance().login(AuthenticateActivity.this, MODE.SIGNUP_FB,
                            AccessToken.getCurrentAccessToken().getToken(), providedEmail);
                } else {
                    BrisariaLogger.d(TAG, "Profile is null");
                    showAlert(R.string.canceled, R.string.facebook_no_profile);
                }
            }
        };
        profileTracker.startTracking();
    }


    /**
     * Cancelling only closes the progress dialog, leaving the current layout in place.
     */
    @Override
    public void onCancel() {
        progress.dismiss();
        BrisariaLogger.d(TAG, "SIGNUP_FB cancel");
    }


    @Override
    public void onError(FacebookException exception) {
        progress.dismiss();
        BrisariaLogger.e(TAG, "SIGNUP_FB error", exception);
        // An authorization exception gets the permission-not-granted message; any other Facebook
        // error gets the generic login error message.
        if (exception instanceof FacebookAuthorizationException) {
            showAlert(R.string.canceled, R.string.permission_not_granted);
        } else {
            showAlert(R.string.canceled, R.string.facebook_login_error);
        }
    }

    /**
     * Skipped while the activity is finishing, because showing a dialog on a closing window fails;
     * the single OK button just closes the dialog.
     */
    private void showAlert(int title, int message) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, null).show();
        }
    }


    /**
     * Registered on the form fields by fetchSignupViews and fetchLoginViews; passes focus gains
     * and losses to the two helpers below.
     */
    @Override
    public void onFocusChange(View view, boolean gotFocus) {
        if (gotFocus) {
            hasFocus(view);
        } else {
            lostFocus(view);
        }
    }

    private void hasFocus(View view) {
    }

    private void lostFocus(View view) {
        view.getId();
    }

    /**
     * Handles the Graph reply to requestFBEmail and closes the progress dialog opened by
     * setupFacebookSignup. An error shows an alert; otherwise the email is stored and gotFBProfile
     * decides whether the email field must be shown.
     */
    @Override
    public void onCompleted(JSONObject object, GraphResponse graphResponse) {
        progress.dismiss();
        BrisariaLogger.d(TAG, "fb onCompleted() " + graphResponse);
        if (graphResponse.getError() != null) {
            BrisariaLogger.d(TAG, graphResponse.getError().getErrorMessage());
            showAlert(R.string.canceled, R.string.facebook_graph_error);
        } else {
            providedEmail = object.optString("email");
            gotFBProfile(fbLoginResult, providedEmail);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The EventBus default mode delivers this on the thread that posts the event. With status 0,
     * an OSM, Facebook or Google login event turns into the matching sign-up, but only when an
     * activity result was stored. OSM sets the mode directly and shows the permission dialog
     * fragment instead of calling setMode. Status 2 with LOGIN_OSM reruns OSM sign-in, status 3
     * with SIGNUP_OSM reruns OSM sign-up, and all other combinations are ignored.
     */
    @Subscribe
    public void onMessage(OnboardingEvent event) {
        int status = event.getStatus();
        MODE eventMode = event.getOnboardingType();

        if (eventMode == MODE.LOGIN_OSM && status == 0 && intent != null) {
            this.mode = MODE.SIGNUP_OSM;
            AuthAlertDialogFragment.newInstance(MODE.SIGNUP_OSM, R.string.OSM_sign_up, R.string.OSM_sign_up_permission_text).show(getSupportFragmentManager(), OSM_PERMISSION_DLG);
        } else if (eventMode == MODE.LOGIN_FB && status == 0 && intent != null) {
            setMode(MODE.SIGNUP_FB);
        } else if (eventMode == MODE.LOGIN_GOOGLE && status == 0 && intent != null) {
            setMode(MODE.SIGNUP_GOOGLE);
        } else if (eventMode == MODE.LOGIN_OSM && status == 2) {
            adjustToOSMSignin();
        } else if (eventMode == MODE.SIGNUP_OSM && status == 3) {
            adjustToOSMSignup();
        }
    }

    /**
     * Inner task that shares the activity's progress dialog and signupRequirements field. The
     * fetch runs off the UI thread, and the result is stored in onPostExecute on the UI thread. An
     * exception is logged and stored as null, so the username and password rules stay off.
     */
    class GetSignupRequirements extends AsyncTask<Void, Void, SignupRequirements> {
        @Override
        protected void onPreExecute() {
            if (progress != null) {
                progress.show();
            }
        }

        @Override
        protected SignupRequirements doInBackground(Void... params) {
            try {
                return BrisariaServerFacade.getSignupRequirements();
            } catch (Exception ex) {
                BrisariaLogger.d("getSignupRequirements error", ex.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(SignupRequirements result) {
            signupRequirements = result;
            if (progress != null) {
                progress.dismiss();
            }
        }
    }
}
