/*
 * Sends the user's answer to the interest question to the server in the background and, on
 * success, restarts the app at the main tabbed screen. The constructor shows a progress dialog.
 * doInBackground patches the settings using the stored user id and the current access token, and
 * records a message on failure. onPostExecute dismisses the dialog, then either toasts that
 * message or launches the main activity.
 */
package app.brisaria.android.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import app.brisaria.android.activity.BrisariaApplication;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.activity.TabbedMainActivity;
import app.brisaria.android.activity.Utils;

import com.brisaria.sdk.login.MAPLoginManager;

public class UpdateUserSegmentTask extends AsyncTask<Integer, Void, Boolean> {
    private static final String TAG = UpdateUserSegmentTask.class.getName();
    private Activity activity;
    /**
     * Set only on the failure paths of doInBackground and read in onPostExecute as the toast text.
     */
    private String message;
    private final ProgressDialog progress;

    /**
     * Only this first param is read; any further values are ignored.
     */
    private final int USERSANSWER_POS = 0;

    /**
     * Constructor
     * @param activity
     */
    public UpdateUserSegmentTask(Activity activity) {
        this.activity = activity;

        // Setup progress dialog
        progress = new ProgressDialog(activity);
        progress.setTitle("Signing in");
        progress.setMessage("contacting Brisaria ...");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.show();
            }
        });
    }

    /**
     * Main async task
     * @param params Integer answer to the interest question
     * @return whether the user settings were patched
     * @see android.os.AsyncTask#doInBackground(Object[])
     */
    @Override
    protected Boolean doInBackground(Integer... params) {
        Boolean success = false;

        Integer userAnswer = params[USERSANSWER_POS];
        BrisariaLogger.d(TAG, "Started patching user settings with interest answer: " + userAnswer);

        // message is set when offline and when the server patch fails, so a toast is shown for both.
        if (!Utils.isOnline(activity)) {
            message = "Offline. Please connect.";
            return success;
        }

        // The user id comes from the account manager and the token from the login manager's
        // current user; both are read on the worker thread just before the patch.
        String user_key = BrisariaAccountManager.getInstance().getUserUUID(BrisariaApplication.getAppContext());
        String token = MAPLoginManager.getInstance().getCurrentUser(BrisariaApplication.getAppContext()).getAccessToken();

        try{
            // A normal return counts as success; any exception is logged and turns into the retry
            // message.
            BrisariaAccountConstants.sServerAuthenticate.patchUserSettings(userAnswer, user_key, token);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            message = "Could not save your answer. Please try again.";
        }

        return success;
    }

    /**
     * On result spawn the entire app
     * @param result
     * @see android.os.AsyncTask#onPostExecute(Object)
     */
    @Override
    protected void onPostExecute(Boolean result) {
        if(progress.isShowing()){
            // The dismiss is posted to the UI thread, and an IllegalArgumentException from a
            // dialog already detached from its window is logged instead of crashing.
            if(activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progress.dismiss();
                        } catch (IllegalArgumentException e) {
                            BrisariaLogger.d(TAG, "Progress dialog already detached from its window");
                        }
                    }
                });
            }
        }

        if(!result) {
            if(message != null) {
                Toast.makeText(activity.getBaseContext(), message, Toast.LENGTH_SHORT).show();
            }
        } else {
            // CLEAR_TOP with NEW_TASK brings up the main screen and clears any activities above an
            // existing instance of it; finishing this activity keeps it off the back stack.
            Intent i = new Intent(activity, TabbedMainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            if (activity != null) {
                activity.startActivity(i);
                activity.finish();
            }
        }
    }
}
