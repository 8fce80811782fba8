/*
 * On/off setting edited through a dialog: confirming stores true and any other close stores false.
 * The title shows the android:title text followed by "On" or "Off".
 */
package app.brisaria.android.preferences;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class OptionDialogPreference extends DialogPreference {

    private static final String androidns = "http://schemas.android.com/apk/res/android";

    private final Context mContext;

    private final AttributeSet attrs;

    private boolean mValue;

    private final String mTitlePrefix;

    private boolean mDefault = false;

    public OptionDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        this.attrs = attrs;

        // android:title may be a string resource or literal text; a result of 0 means no resource,
        // so the raw attribute text is used.
        int titleAttr = attrs.getAttributeResourceValue(androidns, "title", 0);
        if (titleAttr == 0) {
            mTitlePrefix = attrs.getAttributeValue(androidns, "title");
        } else {
            mTitlePrefix = mContext.getString(titleAttr);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        persistBoolean(positiveResult);
        setCustomTitle(positiveResult);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);

        if (restore) {
            // When restoring, the stored boolean is used, with mDefault as the fallback; a
            // preference that does not persist shows Off.
            mValue = shouldPersist() ? getPersistedBoolean(mDefault)
                    : false;
        } else {
            mValue = (Boolean) defaultValue;
        }

        setCustomTitle(mValue);
    }

    private void setCustomTitle(boolean value) {
        setTitle(mTitlePrefix + ": " + (value ? "On" : "Off"));
    }
}
