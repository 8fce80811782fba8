/*
 * List preference that stores the chosen entry value as an int and returns it as a string when
 * read.
 */
package app.brisaria.android.preferences;

import android.content.Context;
import android.util.AttributeSet;

public class IntListPreference extends FormattingListPreference {

    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntListPreference(Context context) {
        super(context);
    }

    @Override
    protected boolean persistString(String value) {
        if (value == null) {
            return false;
        } else {
            // Entry values must parse as whole numbers; "1.5" or an empty string makes
            // Integer.valueOf throw NumberFormatException.
            return persistInt(Integer.valueOf(value));
        }
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        return getSharedPreferences().contains(getKey()) ? String.valueOf(getPersistedInt(0)) : defaultReturnValue;
    }

}
