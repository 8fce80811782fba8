/*
 * The factory returns a plain AlertDialogFragment, not a MigrationAlertDialog, built with the
 * create overload that also takes an extra string.
 */
package app.brisaria.android.ui;

public class MigrationAlertDialog extends AlertDialogFragment {


    /**
     * Creates a plain AlertDialogFragment with the given content.
     */
    public static AlertDialogFragment newInstance(String title, String message, String positiveButtonLabel, int icon,
                                                  String negativeButtonLabel, String neutralButtonLabel, String extra) {
        AlertDialogFragment f = new AlertDialogFragment();
        f.create(title, message, positiveButtonLabel, icon, negativeButtonLabel, neutralButtonLabel, extra);
        return f;
    }

}
