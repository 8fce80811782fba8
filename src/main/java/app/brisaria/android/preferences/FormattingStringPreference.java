/*
 * Preference that shows a single string value through two format strings, one for the title and
 * one for the summary. The value is read from storage when the preference is attached, and
 * setCurrentValue changes it and redraws the title and summary without persisting it.
 */
package app.brisaria.android.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

public class FormattingStringPreference extends Preference {
    private static final String TAG = FormattingStringPreference.class.getName();

    private String defaultValue = "";
    /**
     * Runs during construction, before the preference is attached to a manager, so it yields the
     * default; onAttachedToHierarchy reads storage again.
     */
    private String currentValue = getPersistedString(defaultValue);
    private String summaryFormat = "";
    private String titleFormat = "";

    public FormattingStringPreference(Context context) {
        super(context);
    }

    public FormattingStringPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public FormattingStringPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FormattingStringPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        // Passing currentValue as the fallback keeps a value set before attachment when nothing is
        // stored.
        currentValue = getPersistedString(currentValue);
    }


    @Override
    public CharSequence getSummary() {
        // Example: summaryFormat "Server: %s" with currentValue "eu" gives "Server: eu"; with both
        // formats left empty, title and summary are empty.
        return String.format(summaryFormat, currentValue);
    }

    @Override
    public CharSequence getTitle() {
        return String.format(titleFormat, currentValue);
    }

    public String getSummaryFormat() {
        return summaryFormat;
    }

    public void setSummaryFormat(String summaryFormat) {
        this.summaryFormat = summaryFormat;
    }

    public String getTitleFormat() {
        return titleFormat;
    }

    public void setTitleFormat(String titleFormat) {
        this.titleFormat = titleFormat;
    }

    public String getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(String currentValue) {
        this.currentValue = currentValue;
        updateUI();
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    private void updateUI() {
        setSummary(getSummary());
        setTitle(getTitle());
    }
}
