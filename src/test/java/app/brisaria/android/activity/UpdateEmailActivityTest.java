/*
 * Tests the screen that changes the signed-in user's email, opened as Settings and the migration
 * dialog open it. setUp signs a user in through AccountFixture and builds the screen; submit fills
 * both email fields and calls the handler directly. The update finishes asynchronously and ends in
 * a dialog, so tests poll for its tag and text, then read the email back from the server and from
 * the stored account.
 */
package app.brisaria.android.activity;

import static app.brisaria.android.activity.AccountFixture.waitFor;
import static org.junit.Assert.assertEquals;

import android.accounts.AccountManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.brisaria.R;
import app.brisaria.android.account.BrisariaAccountManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateEmailActivityTest {

    /**
     * Used as user[0] for the user name and user[2] as the credential passed to /v3/me.
     */
    private String[] user;
    private UpdateEmailActivity activity;

    @Before
    public void setUp() throws Exception {
        AccountFixture.reset();
        user = AccountFixture.signedIn(RuntimeEnvironment.getApplication(), null);
        // As Settings > Account and the migration dialog open it.
        activity = Robolectric.buildActivity(UpdateEmailActivity.class).setup().get();
    }

    private void submit(String email, String confirmation) {
        ((TextView) activity.findViewById(R.id.new_email_et)).setText(email);
        ((TextView) activity.findViewById(R.id.new_email_confirmation_et)).setText(confirmation);
        // The click handler is called directly with a null view.
        activity.updateEmail(null);
    }

    private String dialogText(String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Null while no dialog with the tag exists yet, which lets waitFor poll until the update
        // posts its result.
        return dialog == null || dialog.getDialog() == null ? null
                : ((TextView) dialog.getDialog().findViewById(R.id.alert_dialog_description)).getText().toString();
    }

    private String serverEmail() throws Exception {
        return ((JsonObject) AccountFixture.call("GET", "/v3/me", null, user[2])[1]).get("email").getAsString();
    }

    @Test
    public void theNewEmailIsStoredOnTheServerAndInTheAccount() throws Exception {
        assertEquals(user[0] + "@mail.example", ((TextView) activity.findViewById(R.id.current_email_value)).getText().toString());
        submit(user[0] + "@new.example", user[0] + "@new.example");

        waitFor(() -> dialogText("UpdateEmail") != null);
        AccountFixture.png(activity, "update_email");
        assertEquals(user[0] + "@new.example", serverEmail());
        assertEquals(user[0] + "@new.example", BrisariaAccountManager.getInstance().getEmail(activity));
        assertEquals("false", AccountManager.get(activity).getUserData(BrisariaAccountManager.getInstance().getAccount(activity), "PARAM_MIGRATION"));
        assertEquals(user[0] + "@new.example", ((TextView) activity.findViewById(R.id.current_email_value)).getText().toString());
    }

    @Test
    public void mismatchedOrTakenEmailsAreRefused() throws Exception {
        submit("a@new.example", "b@new.example");
        waitFor(() -> activity.getString(R.string.emails_do_not_match).equals(dialogText("UpdateEmailFailed")));
        // Removed with commitNow so the next wait finds only the second failure dialog under the
        // same tag, not the first one.
        activity.getSupportFragmentManager().beginTransaction()
                .remove(activity.getSupportFragmentManager().findFragmentByTag("UpdateEmailFailed")).commitNow();

        String other = AccountFixture.newName();
        AccountFixture.signUp(other, other + "@mail.example", "Secret-42");
        submit(other + "@mail.example", other + "@mail.example");
        // An email already used by another account must be refused, leaving the old email both on
        // the server and in the account.
        waitFor(() -> "An account with this email exists".equals(dialogText("UpdateEmailFailed")));
        assertEquals(user[0] + "@mail.example", serverEmail());
        assertEquals(user[0] + "@mail.example", BrisariaAccountManager.getInstance().getEmail(activity));
    }
}
