/*
 * Shows a one-button alert whose title and message are string resources, with the authentication
 * mode stored in the arguments as a Serializable so it survives recreation. newInstance() fills
 * the arguments and also the shared static field, and onCreateDialog() reads the arguments back to
 * build the dialog with its own theme. Pressing OK posts an OnboardingEvent to the default
 * EventBus for the login and signup modes only.
 */
package app.brisaria.android.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.brisaria.R;
import app.brisaria.android.account.MODE;
import app.brisaria.android.events.OnboardingEvent;

import org.greenrobot.eventbus.EventBus;

public class AuthAlertDialogFragment extends DialogFragment {

    private static final String TAG = AuthAlertDialogFragment.class.getCanonicalName();

    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String AUTH_MODE = "authMode";


    /**
     * Also kept in a static field, so all instances share it and the latest newInstance call wins.
     * In a new process it is null. The dialog reads its own mode from the arguments.
     */
    private static MODE authMode;

    public AuthAlertDialogFragment() {

    }

    public static AuthAlertDialogFragment newInstance(MODE mode, @StringRes int title, @StringRes int message) {
        AuthAlertDialogFragment frag = new AuthAlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt(TITLE, title);
        args.putInt(MESSAGE, message);
        args.putSerializable(AUTH_MODE, mode);
        AuthAlertDialogFragment.authMode = mode;
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        @StringRes int title = getArguments().getInt(TITLE);
        @StringRes int message = getArguments().getInt(MESSAGE);
        // This local value, read from the arguments, shadows the static field, so each dialog acts
        // on its own mode.
        final MODE authMode = (MODE) getArguments().getSerializable(AUTH_MODE);

        return  new AlertDialog.Builder(getActivity(), R.style.BrisariaAppTheme_AuthAlertDialog)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                                if (authMode != null) {
                                    // Modes are compared by their value field. LOGIN_OSM posts the
                                    // event with 2 and SIGNUP_OSM with 3 as its second argument; a
                                    // null or any other mode posts nothing and the dialog simply
                                    // closes.
                                    if (authMode.value == MODE.LOGIN_OSM.value) {
                                        EventBus.getDefault().post(new OnboardingEvent(authMode, 2, null));
                                    } else if (authMode.value == MODE.SIGNUP_OSM.value) {
                                        EventBus.getDefault().post(new OnboardingEvent(authMode, 3, null));
                                    }
                                }

                            }
                        }
                    ).create();

    }
}
