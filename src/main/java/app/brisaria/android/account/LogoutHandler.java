/*
 * Logs the user out in two stages. First the SDK login manager is asked to log out, with this
 * object as its observer. Only when it reports completion are local state and the Android account
 * removed: logoutCompleted clears the given SharedPreferences, removes the Brisaria account, and
 * then, in one callback, shows a toast, logs out of the Facebook SDK, restarts at
 * AuthenticateActivity and finishes the activity passed in.
 */
package app.brisaria.android.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import app.brisaria.R;
import app.brisaria.android.activity.AuthenticateActivity;
import app.brisaria.android.activity.BrisariaApplication;
import app.brisaria.android.activity.BrisariaLogger;

import com.facebook.login.LoginManager;
import com.brisaria.sdk.login.MAPLoginManager;
import com.brisaria.sdk.login.MAPLogoutObserver;

public class LogoutHandler implements MAPLogoutObserver {
    private static final String TAG = MAPLogoutObserver.class.getCanonicalName();
    private Activity activityToFinish;
    private SharedPreferences sharedPreferences;

    public LogoutHandler(Activity activityToFinish, SharedPreferences sharedPreferences) {
        this.activityToFinish = activityToFinish;
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * Logout from the SDK.
     */
    public void logout() {
        MAPLoginManager.getInstance().logout(activityToFinish, this);
    }

    @Override
    public void logoutCompleted() {
        // Every key in the given preferences is removed, and apply writes the change
        // asynchronously.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();

        // getAccount must run first, because it is what sets the AccountManager returned on the
        // next line.
        final Account account = BrisariaAccountManager.getInstance().getAccount(activityToFinish);
        AccountManager accountManager = BrisariaAccountManager.getInstance().getAccountManager();
        AccountManagerCallback<Bundle> callback = new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> bundleAccountManagerFuture) {
                Toast.makeText(activityToFinish.getApplicationContext(), R.string.logged_out, Toast.LENGTH_SHORT).show();
                LoginManager.getInstance().logOut();

                activityToFinish.startActivity(new Intent(BrisariaApplication.getAppContext(),
                        AuthenticateActivity.class).setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                activityToFinish.finish();
            }
        };
        if (account != null) {
            // With a null handler the callback runs on the main thread once removal ends, so the
            // toast and startActivity happen there; the future's result is not read.
            accountManager.removeAccount(account, activityToFinish, callback, null);

            BrisariaLogger.d(TAG, "Mp resetting ...");
        } else {
            // Without an account there is nothing to remove: the same toast and navigation run at once.
            callback.run(null);
        }
    }

    @Override
    public void logoutFailed() {
        // On failure only a toast is shown; the preferences and the account stay as they were.
        Toast.makeText(activityToFinish.getApplicationContext(), R.string.not_logged_out, Toast.LENGTH_SHORT).show();
    }
}
