/*
 * Login screen that adds an account through one of three routes: email and password from the form,
 * Facebook, or ArcGIS via ArcGISLoginActivity. Each route ends by starting a LoginTask with the
 * matching MODE and credential. Those credentials are the email, password and account type, the
 * Facebook profile id, or the ArcGIS token. Facebook and ArcGIS results return through
 * onActivityResult, which hands them to both managers created in onCreate. If an account of this
 * app's type already exists, the screen closes without logging in.
 */
package app.brisaria.android.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.brisaria.R;
import app.brisaria.android.account.MODE;
import app.brisaria.android.service.MixPanel;

import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.Arrays;

/**
 * Activity which displays login screen to the user.
 */
public class LoginActivity extends AccountAuthenticatorActivity {

    /**
     * Keys for intent extras and data passed between this screen and other components. Here only
     * ARG_ACCOUNT_NAME and ARG_ACCOUNT_TYPE are read, both from the launching intent.
     */
    public static final String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";
    public static final String ARG_AUTH_TYPE = "AUTH_TYPE";
    public static final String ARG_ACCOUNT_NAME = "ACCOUNT_NAME";
    public static final String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";
    public static final String PARAM_USERNAME = "PARAM_USERNAME";
    public static final String PARAM_UPLOAD_TOKEN = "PARAM_UPLOAD_TOKEN";
    public static final String PARAM_JWT_TOKEN = "PARAM_JWT_TOKEN";
    public static final String PARAM_USER_UUID = "PARAM_USER_UUID";
    public static final String PARAM_USER_PASS = "USER_PASS";
    public static final String PARAM_EMAIL = "PARAM_EMAIL";
    public static final String PARAM_USER_PROJECTS = "PARAM_USER_PROJECTS";
    public static final String KEY_ERROR_MESSAGE = "ERR_MSG";
    public static final String LOGIN_MODE = "loginMode";
    private final int FB_SIGNUP_REQUEST = 1;
    private static final String TAG = LoginActivity.class.getName();
    private AccountManager mAccountManager;
    private String email;

    LoginResult fbLoginResult;
    private View login_forgotPassword;
    private Toolbar toolbar;

    /*  Facebook */
    private CallbackManager facebookCallbackManager;

    /* ArcGIS Login */
    private ArcGISLoginManager arcGISLoginManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Runs before setContentView, so the SDK is set up when the layout's LoginButton is
        // created.
        FacebookSdk.sdkInitialize(getApplicationContext());

        facebookCallbackManager = CallbackManager.Factory.create();
        arcGISLoginManager = ArcGISLoginManager.getInstance();

        setContentView(R.layout.login);

        LoginButton lb= (LoginButton)findViewById(R.id.fb_login);
        MixPanel.track(getApplicationContext(), "Used Login");

        // Requests the email and public profile permissions for the Facebook login.
        lb.setReadPermissions(Arrays.asList(
                "email", "public_profile"));
        lb.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                fbLoginResult = loginResult;

                Log.d(TAG, "FB login");
                MixPanel.track(getApplicationContext(), "FB login successful");

                // The profile may not be loaded yet right after login. A tracker then waits for
                // the first profile change and stops itself so that only one LoginTask starts. It
                // logs in with that profile's id only if a profile is present.
                if(Profile.getCurrentProfile()!=null) {
                    new LoginTask(LoginActivity.this, MODE.LOGIN_FB).execute(Profile.getCurrentProfile().getId());
                }
                else {
                    ProfileTracker profileTracker = new ProfileTracker() {
                        @Override
                        protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                            this.stopTracking();
                            Profile.setCurrentProfile(currentProfile);
                            Profile.fetchProfileForCurrentAccessToken();
                            Profile profile = Profile.getCurrentProfile();
                            if (profile != null)
                                new LoginTask(LoginActivity.this, MODE.LOGIN_FB).execute(profile.getId());
                        }
                    };
                    profileTracker.startTracking();
                }
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "FB cancel");
                MixPanel.track(getApplicationContext(), "FB login cancel");
            }

            @Override
            public void onError(FacebookException exception) {
                BrisariaLogger.e(TAG, "FB error", exception);

                // Only authorization errors show a dialog; every other Facebook error is just
                // logged.
                if (exception instanceof FacebookAuthorizationException) {
                    showAlert();
                }
            }

            private void showAlert() {
                new AlertDialog.Builder(LoginActivity.this)
                        .setTitle("Cancelled")
                        .setMessage(R.string.permission_not_granted)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });

        super.onCreate(savedInstanceState);

        login_forgotPassword = findViewById(R.id.login_forgotPassword);
        login_forgotPassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                forgotPassword(v);
            }
        });

        mAccountManager = AccountManager.get(getBaseContext());
        Account[] availableAccounts = mAccountManager.getAccountsByType("com.brisaria");
        if (availableAccounts.length > 0) {
            // this is just trouble if we registers more than one account
            Toast.makeText(this, "You are already logged in. Please delete your Mapilary phone account before setting up a new one.", Toast.LENGTH_LONG).show();
            // Ends the activity without starting any login.
            finish();
        } else {

            // get account name from extras
            String accountName = getIntent().getStringExtra(ARG_ACCOUNT_NAME);

            // if account name set, put it into the account name text field
            if (null != accountName)
                ((TextView) findViewById(R.id.login_accountName)).setText(accountName);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both the Facebook manager and the ArcGIS manager.
        // GET_ARCGIS_LOGIN is the request started by signInArcGIS.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        arcGISLoginManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the user clicks "submit"
     * This methods initiates a LoginTask which will try to authenticate the given credentials
     */
    public void submit(View view) {

        // get username and password from input fields
        String userEmail = ((TextView) findViewById(R.id.login_accountName)).getText().toString().toLowerCase();
        String userPass = ((TextView) findViewById(R.id.login_accountPassword)).getText().toString();

        if(userEmail == null || userEmail.length()==0) {
            Toast.makeText(this, "login name cannot be empty", Toast.LENGTH_SHORT).show();
            return;
        }

        if(userPass == null || userPass.length()==0) {
            Toast.makeText(this, "password cannot be empty", Toast.LENGTH_SHORT).show();
            return;
        }

        // init background login task
        //use intent's account type
        String accountType = getIntent().getStringExtra(LoginActivity.ARG_ACCOUNT_TYPE);
        // The account type comes from the launching intent and is null if the caller did not set
        // it.
        new LoginTask(this, MODE.LOGIN_EMAIL).execute(userEmail, userPass, accountType);
    }

    public void forgotPassword(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.maps-app.example/map/sendpassword"));
        startActivity(i);
    }

    public void signInArcGIS(View view) {
        // The listener must be registered before the ArcGIS screen starts. Its result comes back
        // through onActivityResult to arcGISLoginManager, which then calls this listener.
        arcGISLoginManager.registerCallbackListener(new ArcGISLoginManager.LoginListener() {
            @Override
            public void onSuccess(String token) {
                Log.d(TAG, "ArcGIS login");
                new LoginTask(LoginActivity.this, MODE.LOGIN_ARCGIS).execute(token);
            }

            @Override
            public void onCancel() {
                //it's ok.
            }

            @Override
            public void onError(Exception exception) {
                // Errors are only logged, and the user stays on the login screen.
                BrisariaLogger.e(TAG, "couldn't log in Esri", exception);
            }
        });
        Intent i = new Intent(this, ArcGISLoginActivity.class);
        startActivityForResult(i, ArcGISLoginManager.GET_ARCGIS_LOGIN);
    }


}
