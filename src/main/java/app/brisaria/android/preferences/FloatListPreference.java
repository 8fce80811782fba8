/*
 * List preference that stores the chosen entry value as a float instead of a string, converting on
 * write and on read.
 */
package app.brisaria.android.preferences;

import android.content.Context;
import android.util.AttributeSet;

public class FloatListPreference extends FormattingListPreference {

    public FloatListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatListPreference(Context context) {
        super(context);
    }

    @Override
    protected boolean persistString(String value) {
        if (value == null) {
            return false;
        } else {
            // A non-numeric entry value makes Float.valueOf throw NumberFormatException.
            return persistFloat(Float.valueOf(value));
        }
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // Example: an entry value "2" is stored as 2.0f and read back as "2.0", so entry values
        // need that form to be matched.
        return getSharedPreferences().contains(getKey()) ? String.valueOf(getPersistedFloat(0.0f)) : defaultReturnValue;
    }

}
