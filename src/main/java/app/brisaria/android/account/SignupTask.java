/*
 * Runs one account sign-up off the UI thread and hands the result to the login flow, for one of
 * four modes: email with password, Facebook access token, OSM OAuth token pair, or Google token.
 * The constructor shows a spinner dialog. doInBackground picks the server call by mode, packs the
 * returned tokens and user id into an Intent's extras, and fetches the user's settings into a
 * static field. onPostExecute dismisses the dialog, then either toasts the error extra or passes
 * the Intent and settings to LoginTask.finishLogin and logs an account-created event. Whether the
 * error-message extra is present is the only success signal between the two phases.
 */
package app.brisaria.android.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import app.brisaria.R;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.activity.Utils;
import app.brisaria.android.analytics.BusinessEvent;
import app.brisaria.android.analytics.LoggingKt;

import com.facebook.AccessToken;

import java.util.HashMap;

public class SignupTask extends AsyncTask<String, Void, Intent> {

    private static final String TAG = SignupTask.class.getName();
    private final Activity activity;
    private MODE mode;
    /**
     * Written by doInBackground and read by onPostExecute of the same run; because it is static,
     * one value is shared across all SignupTask instances.
     */
    private static UserSettings userSettings;
    private final ProgressDialog progress;

    /**
     * Extra key whose presence in the result Intent marks a failure; onPostExecute checks only
     * whether this key exists, not its value.
     */
    public static final String KEY_ERROR_MESSAGE = "ERR_MSG";
    /**
     * Positions in the params array: username and email always come first, index 2 means the
     * password, OSM token or Google token depending on mode, and the OSM secret is at 3. For
     * example, an OSM sign-up passes {name, mail, token, secret}.
     */
    private final int USERNAME_PARAM_POS = 0;
    private final int EMAIL_PARAM_POS = 1;
    private final int PASSWORD_PARAM_POS = 2;
    private final int OSM_TOKEN_PARAM_POS = 2;
    private final int OSM_SECRET_PARAM_POS = 3;
    private final int GOOGLE_TOKEN_PARAM_POS = 2;

    /**
     * Constructor
     *
     * @param activity
     * @param mode
     */
    public SignupTask(final Activity activity, MODE mode) {
        this.activity = activity;
        this.mode = mode;

        progress = new ProgressDialog(activity);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setTitle("Trying to sign up");

        progress.setMessage("contacting Brisaria ...");
        // Showing the dialog through runOnUiThread puts the show on the UI thread whichever thread
        // constructs the task.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.show();
            }
        });
    }

    /**
     * Main async task
     *
     * @param params
     *            String username, String email, followed by the password or the tokens of the sign-up mode
     * @see android.os.AsyncTask#doInBackground(Object[])
     */
    @Override
    protected Intent doInBackground(String... params) {
        BrisariaLogger.d(TAG, "Started user signup " + MODE.getNameForMode(mode));

        HashMap<String, String> map = new HashMap<>();
        map.put("Login mode", MODE.getNameForMode(mode));

        Bundle data = new Bundle();
        Intent res = new Intent();

        String[] authAndUploadToken;

        // The offline check comes before params are read, so an offline call makes no server
        // request and returns an Intent carrying only the error message.
        if (!Utils.isOnline(activity)) {
            data.putString(KEY_ERROR_MESSAGE, activity.getString(R.string.offline_please_reconnect));
            res.putExtras(data);
            return res;
        }

        try {
            final String username = params[USERNAME_PARAM_POS];
            final String email = params[EMAIL_PARAM_POS];
            // Each branch gets a token array indexed by the BrisariaServerFacade position
            // constants; only the email mode also passes the password on as USER_PASS.
            if (mode == MODE.SIGNUP_EMAIL) {
                final String password = params[PASSWORD_PARAM_POS];
                authAndUploadToken = BrisariaAccountConstants.sServerAuthenticate.userSignUpEmail(username, email, password);
                data.putString("USER_PASS", password);
            } else if (mode == MODE.SIGNUP_FB) {
                final AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();

                // Facebook mode ignores the token slot in params and uses the SDK's current token;
                // when there is none, the thrown message becomes the error extra shown in the
                // toast.
                if (currentAccessToken == null) {
                    throw new Exception("you need to log into your Facebook account and give Brisaria permissions.");
                }
                authAndUploadToken = BrisariaAccountConstants.sServerAuthenticate.userSignUpFacebookToken(username, currentAccessToken.getToken(), email);

            } else if (mode == MODE.SIGNUP_OSM) {
                BrisariaLogger.d(TAG, "signing up SIGNUP_OSM");

                final String oauthToken = params[OSM_TOKEN_PARAM_POS];
                final String oauthTokenSecret = params[OSM_SECRET_PARAM_POS];
                authAndUploadToken = BrisariaAccountConstants.sServerAuthenticate.userSignUpOSMId(username, email, oauthToken, oauthTokenSecret);
            } else if (mode == MODE.SIGNUP_GOOGLE) {
                BrisariaLogger.d(TAG, "signing up Google");

                final String gmailToken = params[GOOGLE_TOKEN_PARAM_POS];
                authAndUploadToken = BrisariaAccountConstants.sServerAuthenticate.userSignUpGoogle(username, email, gmailToken);
            } else {
                authAndUploadToken = null;
            }

            // These extras are read later by LoginTask.finishLogin; the email doubles as the
            // account name.
            data.putString("authAccount", email);
            data.putString("accountType", "Full access");
            data.putString("authtoken", authAndUploadToken[BrisariaServerFacade.JWT_TOKEN_POS]);
            data.putString("PARAM_UPLOAD_TOKEN", authAndUploadToken[BrisariaServerFacade.UPLOAD_TOKEN_POS]);
            data.putString("PARAM_USERNAME", username);

            String user_key = authAndUploadToken[BrisariaServerFacade.USER_UUID_POS];
            String token = authAndUploadToken[BrisariaServerFacade.JWT_TOKEN_POS];
            data.putString("PARAM_EMAIL", email);
            data.putString("PARAM_USER_UUID", user_key);

            // A failure to fetch settings is swallowed here, so the sign-up still succeeds with
            // null settings; any earlier exception lands in the outer catch instead.
            userSettings = null;
            if (BrisariaAccountConstants.sServerAuthenticate != null) {
                try {
                    userSettings = BrisariaAccountConstants.sServerAuthenticate.getUserSettings(user_key, token);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            // Any exception's message becomes the error extra, which sends onPostExecute down the
            // toast branch.
            data.putString(KEY_ERROR_MESSAGE, e.getMessage());
        }
        res.putExtras(data);

        return res;
    }

    /**
     * On result finish the login or show the error
     *
     * @param result
     * @see android.os.AsyncTask#onPostExecute(Object)
     */
    @Override
    protected void onPostExecute(Intent result) {
        // Once the activity is finishing, the dialog is dismissed directly.
        if(progress.isShowing()){
            // When the activity is finishing, the dismiss runs directly, and an
            // IllegalArgumentException from a dialog no longer attached to its window is caught.
            if(activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                    }
                });
            } else {
                try {
                    progress.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

        // The error branch only shows the toast: no login is finished and no event is logged.
        if(result.hasExtra(KEY_ERROR_MESSAGE)) {
            Toast.makeText(activity.getBaseContext(), result.getStringExtra(KEY_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
        }else {

            // finishLogin receives the static userSettings set in doInBackground, which is null if
            // that fetch failed.
            LoginTask.finishLogin(mode, result, activity, userSettings);

            String username = result.getStringExtra("PARAM_USERNAME");
            String email = result.getStringExtra("PARAM_EMAIL");
            LoggingKt.logBusinessEvent(activity, new BusinessEvent.AccountCreated(email, username, MODE.getNameForMode(mode)));
        }
    }

}
