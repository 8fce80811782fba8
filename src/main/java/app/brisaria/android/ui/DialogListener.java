/*
 * Callbacks through which a dialog reports a button press or its cancellation, tagged with its id.
 */
package app.brisaria.android.ui;

import android.view.View;

public interface DialogListener {

    void onDialogCancel(String dialogId, View view);

    void onDialogOk(String dialogId, View view);

    void onDialogNeutral(String dialogId, View view);

    void onCancel(String dialogId);

}
