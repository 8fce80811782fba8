/*
 * Lets the signed-in user change the account email: the screen shows the current address, reads a
 * new address and its confirmation, and sends the change to the server off the main thread. On
 * HTTP 200 the account's stored email and a migration flag are updated and a confirmation dialog
 * is shown; other statuses show the server's "message" text in an error dialog. The pending
 * request is held in a Disposable that onDestroy disposes, so a response arriving after the
 * activity is gone is not delivered.
 */
package app.brisaria.android.activity;

import android.accounts.AccountManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.brisaria.R;
import app.brisaria.android.account.BrisariaAccountManager;
import app.brisaria.android.account.BrisariaServerFacade;
import app.brisaria.android.profile.Profile;
import app.brisaria.android.profile.ProfileManager;
import app.brisaria.android.ui.AlertDialogFragment;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateEmailActivity extends AppCompatActivity {

    private static final String TAG = UpdateEmailActivity.class.getName();

    /**
     * Holds the request most recently started by updateEmail.
     */
    private Disposable updateEmailDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_email);
        ((TextView)findViewById(R.id.current_email_value)).setText(getUserEmail());
        setAppBar(getString(R.string.update_email_address));

    }

    @Override
    protected void onDestroy() {
        if (updateEmailDisposable != null) {
            updateEmailDisposable.dispose();
        }
        super.onDestroy();
    }

    /**
     * Takes a View so it can be bound as a click handler, and delegates to normal back navigation.
     */
    public void backClicked(View i) {
        onBackPressed();
    }
    public void updateEmail(View view) {

        String newEmail = ((EditText) findViewById((R.id.new_email_et))).getText().toString();
        String email_confirm = ((EditText) findViewById((R.id.new_email_confirmation_et))).getText().toString();

        // Exact, case-sensitive comparison; a pair of empty fields also matches and is sent.
        if (newEmail.equals(email_confirm)) {
            // The server call runs on the io scheduler. doOnSuccess also runs there and replaces
            // the entity with a BufferedHttpEntity, reading the body into memory so
            // EntityUtils.toString can read it on the main thread without network I/O. If the
            // callable returns null, the Maybe completes empty and the success consumer is not
            // called.
            updateEmailDisposable = Maybe.fromCallable(() -> new BrisariaServerFacade().updateEmail(newEmail))
                    .subscribeOn(Schedulers.io())
                    .doOnSuccess(response -> response.setEntity(new BufferedHttpEntity(response.getEntity())))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((response) -> {
                        if (response != null) {
                            int statusCode = response.getStatusLine().getStatusCode();
                            String body = EntityUtils.toString(response.getEntity());
                            // Non-200 bodies are expected to be JSON with a "message" field, and that
                            // message is shown to the user.
                            if (statusCode!=200) {
                                String message;
                                try {
                                    JSONObject bodyJson = new JSONObject(body);
                                    message = bodyJson.getString("message");
                                } catch (JSONException e) {
                                    message = getString(R.string.email_update_failed);
                                }
                                AlertDialogFragment alertDialog = AlertDialogFragment
                                        .newInstance("UpdateEmailFailed",
                                                getString(R.string.email_update_failed),
                                                message, R.layout.alert_dialog,
                                                getString(android.R.string.ok),
                                                null);
                                alertDialog.show(getSupportFragmentManager(), "UpdateEmailFailed");
                            }
                            if (statusCode==200) {


                                // The migration flag is stored in the account's user data as the
                                // string "false".
                                AccountManager.get(BrisariaApplication.getAppContext())
                                        .setUserData(
                                                BrisariaAccountManager
                                                        .getInstance()
                                                        .getAccount(this),
                                                "PARAM_MIGRATION",
                                                String.valueOf(false));
                                // Clears the inputs and shows the new address before the
                                // confirmation dialog appears.
                                updateUIWithNewEmail(newEmail);
                                AlertDialogFragment alertDialog = AlertDialogFragment
                                        .newInstance("UpdateEmail",
                                                getString(R.string.email_updated),
                                                getString(R.string.email_updated_message) + newEmail,
                                                R.layout.alert_dialog,
                                                getString(android.R.string.ok),
                                                null);
                                alertDialog.show(getSupportFragmentManager(), "UpdateEmail");
                            }

                        }
                    }, error -> Log.e(TAG, "Email update request did not complete", error));
        } else {
            // Mismatched fields send no request, only this dialog.
            AlertDialogFragment alertDialog = AlertDialogFragment
                    .newInstance("UpdateEmailFailed",
                            getString(R.string.email_update_failed),
                            getString(R.string.emails_do_not_match),
                            R.layout.alert_dialog,
                            getString(android.R.string.ok),
                            null);
            alertDialog.show(getSupportFragmentManager(), "UpdateEmailFailed");
        }
    }

    /**
     * Clears both inputs, stores the new address as PARAM_EMAIL in the account's user data, and
     * shows it as the current email.
     */
    private void updateUIWithNewEmail(String newEmail) {

        ((EditText) findViewById((R.id.new_email_et))).setText("");
        ((EditText) findViewById((R.id.new_email_confirmation_et))).setText("");
        AccountManager accountManager = BrisariaAccountManager.getInstance().getAccountManager();
        accountManager.setUserData(BrisariaAccountManager.getInstance().getAccount(this),
                "PARAM_EMAIL", newEmail);

        ((TextView)findViewById(R.id.current_email_value)).setText(newEmail);
    }

    /**
     * Sets up the shared app bar for a plain sub-screen: back arrow visible, context and search
     * views hidden, and the given title.
     */
    private void setAppBar(String title) {
        findViewById(R.id.app_bar_back).setVisibility(View.VISIBLE);
        findViewById(R.id.app_bar_context).setVisibility(View.GONE);
        findViewById(R.id.app_bar_search).setVisibility(View.GONE);
        findViewById(R.id.app_bar_search_icon).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.app_bar_title)).setText(title);
    }

    /**
     * Prefers the account email and uses the profile email only when the account has none; it
     * returns null when neither is available.
     */
    private String getUserEmail() {
        String theEmail = BrisariaAccountManager.getInstance().getEmail(this);
        Profile profile = ProfileManager.getInstance(
                BrisariaAccountManager.getInstance()
                        .getUsername(this),
                BrisariaAccountManager.getInstance().getUserUUID(this)
        ).getProfile();

        if (profile!=null && theEmail==null) {
            theEmail = profile.getEmail();
        }
        return theEmail;
    }
}
