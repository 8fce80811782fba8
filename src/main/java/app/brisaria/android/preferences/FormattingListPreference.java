/*
 * List preference whose title and summary act as format strings, filled with the label of the
 * selected entry.
 */
package app.brisaria.android.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class FormattingListPreference extends ListPreference {

    public FormattingListPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public FormattingListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FormattingListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormattingListPreference(Context context) {
        super(context);
    }

    @Override
    public CharSequence getSummary() {
        String value = super.getSummary().toString();
        // Example: summary "Size: %s" with entry "Large" shows "Size: Large"; with no selection it
        // shows "Size: ". A literal percent sign must be written as %%.
        return String.format(value, getEntry() != null ? getEntry() : "");
    }

    @Override
    public CharSequence getTitle() {
        String value = super.getTitle().toString();
        return String.format(value, getEntry() != null ? getEntry() : "");
    }

}
