/*
 * Wraps Android's AccountManager for the Brisaria account type behind one shared instance.
 * getAccount finds the current account and caches the AccountManager, which getParameter and the
 * named getters then use to read user data stored at login. login hands credentials to a
 * LoginTask, and logout hands off to a LogoutHandler. The AccountManager field is set only inside
 * getAccount, so getAccount must run at least once before getAccountManager returns non-null.
 */
package app.brisaria.android.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.brisaria.R;
import app.brisaria.android.activity.BrisariaLogger;

/**
 * Brisaria account manager helper class.
 */
public class BrisariaAccountManager {

    public final static String PARAM_UPLOAD_TOKEN = "PARAM_UPLOAD_TOKEN";
    public final static String PARAM_USER_PASS = "USER_PASS";
    public final static String PARAM_JWT_TOKEN = "PARAM_JWT_TOKEN";
    public final static String PARAM_USERNAME = "PARAM_USERNAME";
    public final static String PARAM_USER_UUID = "PARAM_USER_UUID";
    public final static String PARAM_MIGRATION = "PARAM_MIGRATION";
    public final static String PARAM_EMAIL = "PARAM_EMAIL";
    private static final String TAG = BrisariaAccountManager.class.getCanonicalName();
    /**
     * Created by the first getInstance call and kept for the process, so every caller shares its
     * cached AccountManager and flag.
     */
    private static BrisariaAccountManager instance;
    private AccountManager accountManager;
    private boolean tokensRefreshed;

    public static BrisariaAccountManager getInstance() {
        if (instance == null) {
            instance = new BrisariaAccountManager();
        }
        return instance;
    }


    /**
     * Returns null until getAccount has been called once, since that is the only place the field
     * is set.
     */
    public AccountManager getAccountManager() {
        return accountManager;
    }


    /**
     * Only the first account of the Brisaria type is used, even when several exist.
     */
    public Account getAccount(Context context) {

        if (accountManager == null) {
            accountManager = AccountManager.get(context);
        }

        Account[] accts = accountManager
                .getAccountsByType(BrisariaAccountConstants.ACCOUNT_TYPE_BRISARIA);
        if (accts.length > 0) {
            BrisariaLogger.d(TAG, "Got " + accts.length + " accounts:");
            for (Account acc : accts) {
                BrisariaLogger.d(TAG, acc.name);
            }
            // Use the first account of this type
            return accts[0];
        }
        BrisariaLogger.d(TAG, "No accounts found.");
        return null;
    }


    public String getUsername(Context context) {
        return getParameter(context, PARAM_USERNAME);
    }


    public String getUserUUID(Context context) {
        return getParameter(context, PARAM_USER_UUID);
    }


    public String getEmail(Context context) {
        return getParameter(context, PARAM_EMAIL);
    }


    /**
     * Returns true when an existing account has no migration value. With no account, getParameter
     * yields the not-logged-in string, and that string is compared to "true" instead.
     */
    public boolean showMigrationDialog(Context context) {
        String migrate = getParameter(context, PARAM_MIGRATION);
        return migrate != null ? migrate.equals("true") : true;
    }


    /**
     * With an account present, returns the user data stored under parm, which is null if it was
     * never set; otherwise returns the not-logged-in resource string.
     */
    public String getParameter(Context context, String parm) {
        final Account acc = getAccount(context);
        if (acc != null) {
            return accountManager.getUserData(acc, parm);
        }
        return context.getResources()
                .getString(R.string.not_logged_in);
    }


    /**
     * Stores whether any Brisaria account exists in tokensRefreshed and returns that same value.
     */
    public boolean hasSetUpAccount(Context context) {
        final Account acc = getAccount(context);
        if (acc == null) {
            tokensRefreshed = false;
        } else {
            tokensRefreshed = true;
        }
        return tokensRefreshed;
    }

    /**
     * Building the task shows its progress dialog at once; execute then runs the sign-in off the
     * main thread and finishes on it.
     */
    public void login(Activity activity, MODE mode, String... credentials) {
        LoginTask loginTask = new LoginTask(activity, mode);
        loginTask.execute(credentials);
    }

    public void logout(Activity activity, SharedPreferences sharedPreferences) {
        LogoutHandler logoutHandler = new LogoutHandler(activity, sharedPreferences);
        logoutHandler.logout();
    }

    public interface AccountListener {
        void onLogout();
    }
}
