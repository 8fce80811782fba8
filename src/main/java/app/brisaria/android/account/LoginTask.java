/*
 * Runs one sign-in on a background thread and turns the result into a stored Android account. The
 * constructor shows a progress dialog. doInBackground picks a server call from the MODE and the
 * credentials array, and packs the returned user name, tokens, UUID and email, or an ERR_MSG, into
 * the extras of an Intent; onPostExecute then reports the error or calls finishLogin. finishLogin
 * creates or updates the account, enables picture-upload sync, stores the token, sets the SDK's
 * current user and opens segmentation or the main screen. The dialog and the fetched user settings
 * are static, so a later task replaces those of an earlier one.
 */
package app.brisaria.android.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import app.brisaria.R;
import app.brisaria.android.activity.BrisariaApplication;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.activity.SegmentationActivity;
import app.brisaria.android.activity.TabbedMainActivity;
import app.brisaria.android.activity.Utils;
import app.brisaria.android.events.OnboardingEvent;

import com.brisaria.sdk.login.MAPLoginManager;
import com.brisaria.sdk.user.MAPUser;
import com.onesignal.OneSignal;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class LoginTask extends AsyncTask<String, Void, Intent> {

    public static final String TAG_USER = "user";
    private static final String PROFILE_PICTURE = "profile_picture";
    private static final String TAG = LoginTask.class.getName();
    /**
     * Shared by all instances: each constructor replaces it, and dismissProgressDialog dismisses
     * whichever dialog is current and clears the field.
     */
    private static ProgressDialog progress;
    /**
     * Written by doInBackground on the worker thread and read by onPostExecute, which passes it to
     * finishLogin to choose the next screen.
     */
    private static UserSettings userSettings;
    private Activity activity;
    private MODE loginMode;

    /**
     * The dialog is shown through runOnUiThread, so the task can be built from any thread; it
     * stays up until dismissProgressDialog runs, which happens on both the error and the success
     * path.
     */
    protected LoginTask(Activity act, MODE mode) {
        this.activity = act;
        this.loginMode = mode;
        progress = new ProgressDialog(act);
        progress.setTitle(act.getString(R.string.login_progress_logging_in));
        Map<String, String> params = new HashMap<>();
        params.put("Login mode", MODE.getNameForMode(mode));

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.show();
            }
        });
    }

    /**
     * Expects the extras that doInBackground sets: account name, JWT auth token, upload token,
     * user name, UUID and email. The userSettings parameter hides the static field, so the segment
     * check below uses the argument.
     */
    public static void finishLogin(MODE loginMode, Intent intent, Activity act, UserSettings userSettings) {

        final String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        Account account = new Account(accountName, BrisariaAccountConstants.ACCOUNT_TYPE_BRISARIA);
        final String authToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);

        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, false);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, true);

        // Setup the account signup data, including upload token, username and uuid
        final Bundle signupUserData = new Bundle();

        String upload_token = intent.getStringExtra(BrisariaAccountManager.PARAM_UPLOAD_TOKEN);
        signupUserData.putString(BrisariaAccountManager.PARAM_UPLOAD_TOKEN, upload_token);
        final String username = intent.getStringExtra(BrisariaAccountManager.PARAM_USERNAME);
        final String uuid = intent.getStringExtra(BrisariaAccountManager.PARAM_USER_UUID);
        final String email = intent.getStringExtra(BrisariaAccountManager.PARAM_EMAIL);
        signupUserData.putString(BrisariaAccountManager.PARAM_USERNAME, username);
        signupUserData.putString(BrisariaAccountManager.PARAM_USER_UUID, uuid);

        final AccountManager accountManager = AccountManager.get(BrisariaApplication.getAppContext());

        // Create the account with no password (since custom token is used),
        // with the specified signup data
        boolean result = accountManager.addAccountExplicitly(account, "", signupUserData);

        // addAccountExplicitly returns false when the account cannot be added, for example when
        // one with the same name and type exists. On API 22 and later the old account is removed.
        // The add is then retried under the name with a trailing space, so "jdoe" becomes "jdoe ",
        // and if that also fails the three values are written onto that account with setUserData.
        if (!result) {
            BrisariaLogger.d(TAG, "could not add account");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                accountManager.removeAccountExplicitly(account);
            }
            account = new Account(accountName + " ", BrisariaAccountConstants.ACCOUNT_TYPE_BRISARIA);
            if (!accountManager.addAccountExplicitly(account, "", signupUserData)) {
                accountManager.setUserData(account, BrisariaAccountManager.PARAM_UPLOAD_TOKEN, upload_token);
                accountManager.setUserData(account, BrisariaAccountManager.PARAM_USERNAME, username);
                accountManager.setUserData(account, BrisariaAccountManager.PARAM_USER_UUID, uuid);
            }
        }

        //Enable sync
        ContentResolver.setIsSyncable(account, BrisariaAccountConstants.AUTHORITY_PICTUREUPLOAD, 1);
        // The sync flags, token and user data here all go to account as last assigned, which after
        // a failed first add is the name with the trailing space.
        ContentResolver.setSyncAutomatically(account, BrisariaAccountConstants.AUTHORITY_PICTUREUPLOAD, true);

        // Set the token that was received
        accountManager.setAuthToken(account, BrisariaAccountConstants.AUTHTOKEN_TYPE_FULL_ACCESS, authToken);
        // The same JWT is stored both as the full-access auth token, which the authenticator's
        // peekAuthToken reads, and as user data under PARAM_JWT_TOKEN. Email is written only here,
        // because signupUserData does not carry it.
        accountManager.setUserData(account, BrisariaAccountManager.PARAM_JWT_TOKEN, authToken);
        accountManager.setUserData(account, BrisariaAccountManager.PARAM_EMAIL, email);

        // Hands the user name, UUID and token to the SDK's login manager before any navigation.
        MAPLoginManager.getInstance().setCurrentUser(act, new MAPUser(username, uuid, authToken));

        dismissProgressDialog(act);

        // Only a segment whose interest is SKIPPED or NOT_ANSWERED leads to SegmentationActivity,
        // and that path finishes act and returns before the OneSignal subscription is turned on.
        // Null settings, a null segment or any other interest open the main screen instead.
        if (userSettings != null) {
            UserSettings.UserSegment userSegment = userSettings.getUserSegment();
            if (userSegment != null) {
                int interest = userSegment.getInterest();
                // segment not chosen yet, go to segmentation
                if (interest == UserSettings.UserSegment.SKIPPED || interest == UserSettings.UserSegment.NOT_ANSWERED) {
                    Intent segmentationIntent = new Intent(act, SegmentationActivity.class);
                    segmentationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    act.startActivity(segmentationIntent);
                    act.finish();
                    return;
                }
            }
        }

        // On this path act is left running after TabbedMainActivity starts.
        OneSignal.setSubscription(true);
        // the user is logged in, start main activity
        Intent segmentationIntent = new Intent(act, TabbedMainActivity.class);
        segmentationIntent
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        act.startActivity(segmentationIntent);
    }

    /**
     * Does nothing when act is null or finishing. Otherwise the dismissal is posted to the UI
     * thread, and the static field is cleared only when dismiss did not throw.
     */
    private static void dismissProgressDialog(Activity act) {
        if (act != null && !act.isFinishing()) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progress != null) {
                        try {
                            progress.dismiss();
                            progress = null;
                        } catch (final IllegalArgumentException e) {
                            // Do nothing.
                        }
                    }
                }
            });
        }
    }

    @Override
    protected Intent doInBackground(String... credentials) {
        BrisariaLogger.d(TAG, "> Started authenticating");

        String[] data = null;
        Bundle userData = new Bundle();
        Intent res = new Intent();
        String username;
        String password;
        String userUuid;
        String email = null;

        //check if has internet connection
        if (!Utils.isOnline(activity)) {
            // The connectivity check comes before any server call; the returned Intent carries
            // only ERR_MSG, so onPostExecute takes the error path.
            userData.putString("ERR_MSG", activity.getString(R.string.offline_please_reconnect));
            res.putExtras(userData);
            return res;
        }

        try {
            if (loginMode == MODE.SIGNUP_EMAIL) {
                // request sign up with email
                username = credentials[0]; //real username is returned below
                // The email serves as the sign-in name and as the stored email. Only this branch
                // sets email, so every other mode stores null under PARAM_EMAIL.
                email = credentials[0];
                password = credentials[1];
                String accountType = credentials[2];

                data = BrisariaAccountConstants.sServerAuthenticate.userSignInWithEmailPwd(username, password);

                userData.putString(AccountManager.KEY_ACCOUNT_NAME, username);
                userData.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                userData.putString(BrisariaAccountManager.PARAM_USER_PASS, password);

            } else if (loginMode == MODE.LOGIN_OSM) {
                // OSM connect sign in request
                username = credentials[0];
                String authCode = credentials[1];

                data = BrisariaAccountConstants.sServerAuthenticate.getTokensWithOSMId(username, authCode);
                // The prefixed account names set in these branches are provisional; the user name in data
                // replaces them below.
                userData.putString(AccountManager.KEY_ACCOUNT_NAME, "osm_" + username);

            } else if (loginMode == MODE.LOGIN_GOOGLE) {
                // request Google sign in
                username = credentials[0]; //real username is returned below
                String authCode = credentials[0];

                data = BrisariaAccountConstants.sServerAuthenticate.getTokensWithGoogleId(authCode);
                userData.putString(AccountManager.KEY_ACCOUNT_NAME, "google_" + username);

            } else if (loginMode == MODE.SIGNUP_FB || loginMode == MODE.LOGIN_FB) {
                // request FB connect and sign in
                username = credentials[0]; //real username is returned below
                try {
                    String authCode = credentials[0];
                    // A NotAuthorizedException from this token request or from the profile-image
                    // request below ends the task with the Facebook-specific message.
                    data = BrisariaAccountConstants.sServerAuthenticate.getTokensWithFbId(authCode);
                    userData.putString(AccountManager.KEY_ACCOUNT_NAME, "fb_" + username);

                    //request server to set profile image
                    BrisariaAccountConstants.sServerAuthenticate.setProfileImage(credentials[0], data[BrisariaServerFacade.JWT_TOKEN_POS]);

                } catch (NotAuthorizedException e) {
                    userData.putString("ERR_MSG", activity.getString(R.string.facebook_not_connected_to_brisaria));
                    res.putExtras(userData);
                    return res;
                }

            } else if (loginMode == MODE.LOGIN_ARCGIS) {
                try {
                    // request sign in with arcgis
                    username = credentials[0]; //real username is returned below
                    String authCode = credentials[0];

                    data = BrisariaAccountConstants.sServerAuthenticate.getTokensWithArcgisId(authCode);
                    userData.putString(AccountManager.KEY_ACCOUNT_NAME, "arcgis_" + username);

                } catch (NotAuthorizedException e) {
                    BrisariaLogger.e(TAG, "arcgis login failed ", e);
                    userData.putString("ERR_MSG", activity.getString(R.string.could_not_connect_to_arcgis));
                    res.putExtras(userData);
                    return res;
                }
            }

            // Any mode with no branch above, such as LOGIN_EMAIL or NOT_SET, leaves data null, so
            // this indexing throws and the outer catch reports it. For the other modes, the
            // server's user name overwrites the provisional prefixed account name.
            userData.putString(AccountManager.KEY_ACCOUNT_NAME, data[BrisariaServerFacade.USERNAME_POS]);
            userData.putString(AccountManager.KEY_AUTHTOKEN, data[BrisariaServerFacade.JWT_TOKEN_POS]);
            userData.putString(BrisariaAccountManager.PARAM_UPLOAD_TOKEN, data[BrisariaServerFacade.UPLOAD_TOKEN_POS]);
            userData.putString(BrisariaAccountManager.PARAM_USERNAME, data[BrisariaServerFacade.USERNAME_POS]);
            userData.putString(BrisariaAccountManager.PARAM_EMAIL,
                    email);
            userData.putString(BrisariaAccountManager.PARAM_USER_UUID, data[BrisariaServerFacade.USER_UUID_POS]);

            userUuid = data[BrisariaServerFacade.USER_UUID_POS];

            String authToken = data[BrisariaServerFacade.JWT_TOKEN_POS];

            //set onesignal user tag
            OneSignal.sendTag(TAG_USER, userUuid);

            //get user settings
            if (BrisariaAccountConstants.sServerAuthenticate != null) {
                // A failed settings fetch is swallowed so the login still completes. The static
                // field is then left null.
                userSettings = null;
                try {
                    userSettings = BrisariaAccountConstants.sServerAuthenticate.getUserSettings(userUuid, authToken);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            // putString stores the key even when getMessage returns null, so hasExtra in
            // onPostExecute still detects the failure.
            BrisariaLogger.e(TAG, String.format("Exception"), e);
            userData.putString("ERR_MSG", e
                    .getMessage());
        }
        // On success the extras hold no ERR_MSG key, and that absence is how onPostExecute tells
        // the two outcomes apart.
        res.putExtras(userData);
        return res;
    }

    @Override
    protected void onPostExecute(Intent intent) {

        if (intent.hasExtra("ERR_MSG")) {
            // For LOGIN_OSM the screen is backed out first, before the dialog is dismissed and the
            // error is reported.
            if (activity != null && loginMode == MODE.LOGIN_OSM) {
                activity.onBackPressed();
            }
            // Problem logging in
            String errMsg = intent
                    .getStringExtra("ERR_MSG");
            BrisariaLogger.d(TAG, String.format("Problem logging in %s", errMsg));

            dismissProgressDialog(activity);
            // OSM, Facebook and Google login failures are posted as an OnboardingEvent with 0 as
            // its second argument; every other mode shows a short Toast on activity.
            if (loginMode == MODE.LOGIN_OSM
                    || loginMode == MODE.LOGIN_FB || loginMode == MODE.LOGIN_GOOGLE) {
                EventBus.getDefault().post(new OnboardingEvent(loginMode, 0, errMsg));
            } else {
                Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // finishLogin receives the static settings that doInBackground wrote during this run.
        finishLogin(loginMode, intent, activity, userSettings);
    }
}
