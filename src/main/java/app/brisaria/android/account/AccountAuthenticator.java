package app.brisaria.android.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.brisaria.android.activity.AuthenticateActivity;
import app.brisaria.android.activity.BrisariaLogger;

/**
 * Authenticator for the Brisaria account type. AccountManager reaches it through the binder that
 * BrisariaAuthenticatorService returns, and each method answers with a result Bundle or with a
 * KEY_INTENT that starts AuthenticateActivity.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

    private final Context mContext;

    private String TAG = AccountAuthenticator.class.getName();

    public AccountAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * The user has requested to add a new account to the system. We return an
     * intent that will launch our login screen.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response,
                             String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        BrisariaLogger.d(TAG, "> addAccount");
        Intent intent = new Intent(mContext, AuthenticateActivity.class);
        //Account type, auth token type and the AccountAuthenticatorResponse are passed on to
        //AuthenticateActivity.
        //IS_ADDING_ACCOUNT marks that it was called due to addAccount() rather than getAuthToken()
        intent.putExtra("ACCOUNT_TYPE", accountType);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra("IS_ADDING_ACCOUNT", true);
        // The response travels with the intent so that AuthenticateActivity can report the outcome
        // back to the caller that is waiting on AccountManager.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    /**
     * This call gets an auth token for the user.
     * It first tries to retrieve it locally from AccountManger followed by trying to get it from
     * the server.
     * If both fail, then it creates an intent to the AuthenticateActivity where it can
     * fill out the auth token itself.
     */
    @Override
    public Bundle getAuthToken(final AccountAuthenticatorResponse response,
                               final Account account, final String authTokenType, final Bundle options)
            throws NetworkErrorException {
        BrisariaLogger.d(TAG, "> getAuthToken");
        // Verify input
        if (!authTokenType.equals(BrisariaAccountConstants.AUTHTOKEN_TYPE_READ_ONLY)
                && !authTokenType.equals(BrisariaAccountConstants.AUTHTOKEN_TYPE_FULL_ACCESS)) {
            // Any token type other than the two constants gets an error bundle, with neither a
            // token nor an intent.
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }
        // Extract the username and password from the Account Manager, and ask
        // the server for an appropriate AuthToken.
        final AccountManager am = AccountManager.get(mContext);

        // Lookup the auth token
        String authToken = am.peekAuthToken(account, authTokenType);
        BrisariaLogger.d(TAG, "> peekAuthToken returned - " + (TextUtils.isEmpty(authToken) ? "no token" : "a token"));

        // Auth token not found - check if there exist a username, password stored in the account manager
        // and if so try to ask the server for an auth token
        if (TextUtils.isEmpty(authToken)) {
            String password = am.getPassword(account);
            if (password != null) {
                try {
                    // Only the first element of the server reply is used as the token. Any failure
                    // is swallowed, so an empty token falls through to the login screen below.
                    authToken = BrisariaAccountConstants.sServerAuthenticate.userSignInWithEmailPwd(account.name, password)[BrisariaServerFacade.JWT_TOKEN_POS];
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // If we get an authToken - we return it
        if (!TextUtils.isEmpty(authToken)) {
            // A found token is returned with the account's name and type, as AccountManager
            // expects in a token result.
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        }

        // Otherwise we need to start the AuthenticateActivity to get an auth token
        final Intent intent = new Intent(mContext, AuthenticateActivity.class);
        // Unlike addAccount, there is no IS_ADDING_ACCOUNT flag here, and ACCOUNT_NAME is added so
        // the activity works on the existing account.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra("ACCOUNT_TYPE", account.type);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra("ACCOUNT_NAME", account.name);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // Unknown types get a generated label instead of null. For example, "Custom" yields
        // "Custom (Label)".
        if (BrisariaAccountConstants.AUTHTOKEN_TYPE_FULL_ACCESS.equals(authTokenType))
            return BrisariaAccountConstants.AUTHTOKEN_TYPE_FULL_ACCESS_LABEL;
        else if (BrisariaAccountConstants.AUTHTOKEN_TYPE_READ_ONLY.equals(authTokenType))
            return BrisariaAccountConstants.AUTHTOKEN_TYPE_READ_ONLY_LABEL;
        else
            return authTokenType + " (Label)";
    }

    // The following methods are not supported by this authenticator.

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse r, String s) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse r, Account account,
                                     Bundle bundle) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse r, Account account, String s,
                                    Bundle bundle) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse r,
                              Account account, String[] strings) throws NetworkErrorException {
        // Every feature query is answered false, so any feature-restricted account lookup never
        // matches these accounts.
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
