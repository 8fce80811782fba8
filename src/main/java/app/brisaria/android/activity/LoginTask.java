/*
 * Runs one sign-in attempt off the UI thread for one of three modes (email and password, a
 * Facebook id or an ARCGIS id) and turns the server's token array into Intent extras. The
 * constructor shows a progress dialog and logs the attempt to Mixpanel. doInBackground calls the
 * server facade and puts either the tokens or an ERR_MSG extra into the result Intent.
 * onPostExecute, on the UI thread, either toasts the error or passes the Intent to the static
 * finishLogin, which registers the device account, stores its tokens and sets up picture-upload
 * sync.
 */
package app.brisaria.android.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import app.brisaria.android.account.BrisariaAccountConstants;
import app.brisaria.android.account.BrisariaServerFacade;
import app.brisaria.android.service.MixPanel;
import app.brisaria.android.account.MODE;
import app.brisaria.android.account.NotAuthorizedException;

import com.brisaria.sdk.login.MAPLoginManager;
import com.brisaria.sdk.user.MAPUser;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashMap;
import java.util.Map;

/**
 * Each instance is single-use, like any AsyncTask, so the dialog and the chosen mode belong to one
 * execute call.
 */
public class LoginTask extends AsyncTask<String, Void, Intent> {
    private final static String TAG = LoginTask.class.getName();
    private final static String PROFILE_PICTURE = "profile_picture";

    private MODE loginMode;
    private Activity context;
    private ProgressDialog progress;

    /**
     * This may run on whatever thread builds the task, so the dialog is shown through
     * runOnUiThread; the analytics label maps any mode other than email or FB to the ARCGIS label.
     */
    public LoginTask(Activity context, MODE loginMode) {
        super();
        this.context = context;
        this.loginMode = loginMode;
        this.progress = new ProgressDialog(context);
        progress.setTitle("Trying to log in");
        progress.setMessage("contacting Brisaria ...");
        Map<String, Object> params = new HashMap<>();
        params.put("Login mode", loginMode == MODE.LOGIN_EMAIL ? "Email" :
                loginMode == MODE.LOGIN_FB ? "FB" :
                        "Arcgis");
        MixPanel.track(context, "Tried Login", params);
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.show();
            }
        });
    }

    /**
     * The params order depends on loginMode: email mode expects email, password and account type,
     * while the FB and ARCGIS modes read only params[0].
     */
    @Override
    protected Intent doInBackground(String... params) {
        BrisariaLogger.d(TAG, "> Started authenticating");
        String[] tokens = null;
        Bundle data = new Bundle();
        final Intent res = new Intent();
        // The offline check comes first, so no server call is made and the error Intent is
        // returned with the dialog still showing until onPostExecute dismisses it.
        if (!Utils.isOnline(context)) {
            data.putString("ERR_MSG", "Offline. Please connect.");
            res.putExtras(data);
        } else {
            try {
                MixpanelAPI instance = MixPanel.instance(context);
                if (loginMode == MODE.LOGIN_EMAIL) {
                    final String userEmail = params[0];
                    final String userPass = params[1];
                    final String accountType = params[2];
                    // Any failure in the email sign-in falls through to the generic catch below,
                    // which turns its message into ERR_MSG.
                    tokens = BrisariaAccountConstants.sServerAuthenticate.userSignInWithEmailPwd(userEmail, userPass);
                    data.putString(AccountManager.KEY_ACCOUNT_NAME, userEmail);
                    data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                    // Only email mode carries the password, and finishLogin stores it as the
                    // account password, so the FB and ARCGIS modes add the account with a null
                    // password.
                    data.putString("USER_PASS", userPass);
                    // sign-in fb
                } else if (loginMode == MODE.LOGIN_FB) {
                    try {
                        tokens = BrisariaAccountConstants.sServerAuthenticate.getTokensWithFbId(params[0]);
                        data.putString(AccountManager.KEY_ACCOUNT_NAME, "fb_" + params[0]);
                        BrisariaAccountConstants.sServerAuthenticate.setProfileImage(params[0], tokens[BrisariaServerFacade.JWT_TOKEN_POS]);
                        instance.getPeople().set("Connected Facebook", true);
                    } catch (NotAuthorizedException e) {
                        // Reopens the authentication screen in FB mode with the message, then
                        // returns early so the token array is never read.
                        Intent intent = new Intent(context, AuthenticateActivity.class)
                                .putExtra("loginMode", MODE.LOGIN_FB)
                                .putExtra("ERR_MSG", "Facebook not connected to Brisaria");
                        context.startActivity(intent);
                        data.putString("ERR_MSG", "Facebook not connected to Brisaria");
                        res.putExtras(data);
                        return res;
                    }
                } else if (loginMode == MODE.LOGIN_ARCGIS) {
                    try {
                        tokens = BrisariaAccountConstants.sServerAuthenticate.getTokensWithArcgisId(params[0]);
                        data.putString(AccountManager.KEY_ACCOUNT_NAME, "fb_" + params[0]);
                        BrisariaAccountConstants.sServerAuthenticate.setProfileImage(params[0], tokens[BrisariaServerFacade.JWT_TOKEN_POS]);
                        // On success this mode also starts the authentication screen, and
                        // onPostExecute still calls finishLogin afterwards, which starts
                        // MainActivity.
                        context.startActivity(new Intent(context, AuthenticateActivity.class)
                                .putExtra("loginMode", MODE.LOGIN_ARCGIS));
                    } catch (NotAuthorizedException e) {
                        BrisariaLogger.e(TAG, "arcgis login failed ", e);
                        data.putString("ERR_MSG", "Facebook not connected to ArcGIS");
                        res.putExtras(data);
                        return res;
                    }
                }
                // Shared success path for all modes. If loginMode matched none of the branches,
                // tokens is still null, so this index throws and the generic catch records the
                // error.
                data.putString(AccountManager.KEY_AUTHTOKEN, tokens[BrisariaServerFacade.JWT_TOKEN_POS]);
                data.putString("PARAM_UPLOAD_TOKEN", tokens[BrisariaServerFacade.UPLOAD_TOKEN_POS]);
                data.putString("PARAM_USERNAME", tokens[BrisariaServerFacade.USERNAME_POS]);
                data.putString("PARAM_EMAIL", tokens[BrisariaServerFacade.EMAIL_POS]);
                data.putString("PARAM_USER_PROJECTS", tokens[BrisariaServerFacade.ORGANIZATIONS_POS]);
                // Organizations are saved here and again in finishLogin from the
                // PARAM_USER_PROJECTS extra.
                Utils.saveOrganizations(context, tokens[BrisariaServerFacade.ORGANIZATIONS_POS]);

                String user_uuid = tokens[BrisariaServerFacade.USER_UUID_POS];
                data.putString("PARAM_USER_UUID", user_uuid);
                // Ties later Mixpanel people updates, such as the Facebook flag set above, to the
                // server's user id.
                instance.getPeople().identify(user_uuid);

            } catch (final Exception e) {
                // Any exception, including a token array that is too short, becomes ERR_MSG, and
                // that key is what tells onPostExecute the attempt failed.
                BrisariaLogger.e(TAG, String.format("Exception"), e);
                data.putString("ERR_MSG", e.getMessage());
            }
            res.putExtras(data);
            progress.dismiss();
        }

        return res;
    }

    /**
     * Called when the authentication process completes.
     */
    @Override
    protected void onPostExecute(Intent intent) {
        // Dismissing again here covers the offline and early-return paths, which skip the dismiss
        // in doInBackground.
        progress.dismiss();
        // Failure is decided by whether the ERR_MSG key is present, not by its value; the success
        // path never sets it.
        if (intent.hasExtra("ERR_MSG")) {
            String extra = intent.getStringExtra("ERR_MSG");
            BrisariaLogger.d(TAG, String.format("Problem logging in %s", extra));
            Toast.makeText(context, extra, Toast.LENGTH_SHORT).show();
        } else {
            finishLogin(intent, context);
        }
    }

    /**
     * Expects the extras that doInBackground writes: account name, optional USER_PASS, auth token,
     * upload token, username, email, user UUID and projects. It creates an account of type
     * com.brisaria, the type MainActivity.getAccount looks up, so the next app start counts as
     * signed in.
     */
    public static void finishLogin(Intent intent, Context context) {
        String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String accountPassword = intent.getStringExtra("USER_PASS");
        final Account account = new Account(accountName, "com.brisaria");
        final String authtoken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
        // The picture-upload authority is marked syncable and automatic for the new account before
        // any sync is requested for it.
        ContentResolver.setIsSyncable(account, "com.brisaria.provider.pictureupload", 1);
        ContentResolver.setSyncAutomatically(account, "com.brisaria.provider.pictureupload", true);
        // The expedited and manual flags make the one-off sync requested at the end run now,
        // regardless of the automatic-sync setting.
        final Bundle params = new Bundle();
        params.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        params.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, false);
        params.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        Bundle userData = new Bundle();
        userData.putString("PARAM_UPLOAD_TOKEN", intent.getStringExtra("PARAM_UPLOAD_TOKEN"));
        Utils.saveOrganizations(context, intent.getStringExtra("PARAM_USER_PROJECTS"));
        userData.putString("PARAM_EMAIL", intent.getStringExtra("PARAM_EMAIL"));
        String username = intent.getStringExtra("PARAM_USERNAME");
        String useruuid = intent.getStringExtra("PARAM_USER_UUID");
        userData.putString("PARAM_USERNAME", username);
        userData.putString("PARAM_USER_UUID", useruuid);
        userData.putString("USER_PASS", intent.getStringExtra("USER_PASS"));
        final AccountManager accountManager = AccountManager.get(context);
        // If an account with this name already exists, addAccountExplicitly returns false and
        // keeps its old password and user data, but the two calls below still overwrite the token.
        accountManager.addAccountExplicitly(account, accountPassword, userData);
        accountManager.setAuthToken(account, "Full access", authtoken);
        // The JWT is kept twice: as the auth token and as user data, which is the copy
        // MainActivity.getJwt reads.
        accountManager.setUserData(account, "PARAM_JWT_TOKEN", authtoken);
        MAPLoginManager.getInstance().setCurrentUser(context, new MAPUser(username, useruuid, authtoken));
        // The poll frequency is in seconds: 900 * 4 = 3600, so an automatic sync with empty extras
        // runs about once an hour.
        ContentResolver.addPeriodicSync(
                account,
                "com.brisaria.provider.pictureupload",
                new Bundle(),
                900 * 4);
        ContentResolver.requestSync(account, "com.brisaria.provider.pictureupload", params);
        context.startActivity(new Intent(context, MainActivity.class));
        MixPanel.instance(context).identify(useruuid);
        MixPanel.track(context, "Logged in", "profile_id=" + username);
    }
}
