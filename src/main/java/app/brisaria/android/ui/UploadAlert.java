/*
 * An alert dialog that also listens to a check box: checking it makes the button passed as -1
 * visible, and unchecking it sets that button to GONE.
 */
package app.brisaria.android.ui;

import android.view.View;
import android.widget.CompoundButton;

import app.brisaria.android.activity.BrisariaLogger;

public class UploadAlert  extends AlertDialogFragment implements CompoundButton.OnCheckedChangeListener{

    private static final String TAG = UploadAlert.class.getCanonicalName();

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        BrisariaLogger.d(TAG,"onCheckedChanged() "+isChecked);
        if(isChecked){
            setButtonVisibility(-1, View.VISIBLE);
        } else {
            setButtonVisibility(-1, View.GONE);
        }
    }
}
