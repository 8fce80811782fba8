/*
 * Settings entry that lets the user pick the image storage directory in a dialog and shows the
 * chosen path as its summary. The dialog view embeds a directory chooser started at the saved
 * path, or at StorageUtils' automatic path when the saved one is missing. On confirm, the chosen
 * directory is checked for write access before it is saved. Title and summary are rebuilt on
 * construction, on initial value setup and after each dialog close.
 */
package app.brisaria.android.preferences;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.brisaria.R;
import app.brisaria.android.StorageUtils;
import app.brisaria.android.activity.BrisariaLogger;

import java.io.File;

public class DeviceListPreference extends DialogPreference {
    private static final String TAG = DeviceListPreference.class.getName();

    /**
     * One chooser is created per preference and reused across dialog openings, carrying the picked
     * directory from the dialog view to onDialogClosed.
     */
    private DirectoryChooserDialog directoryChooser;

    private AttributeSet attrs;

    public DeviceListPreference(Context context) {
        this(context, null);
    }

    public DeviceListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.attrs = attrs;

        directoryChooser = new DirectoryChooserDialog(context);

        setCustomTitle();
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);

        setCustomTitle();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        BrisariaLogger.d(TAG, "onDialogClosed " + positiveResult);

        if (positiveResult) {
            String directory = directoryChooser.getChosenDirectory();
            File file = new File(directory);

            if (StorageUtils.canWriteDirectory(file) == false) {
                Toast.makeText(getContext(), getContext().getString(R.string.the_brisaria_app_cannot_write_to)
                        + " "
                        + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                // Returning here leaves the old value stored and also skips the title refresh and
                // the StorageUtils refresh below.
                return;
            }
            persistString(directory);
        }

        // Runs after both confirm and cancel, so the summary reflects whatever is currently
        // persisted.
        setCustomTitle();
        StorageUtils.getInstance().refresh();
    }

    private void setCustomTitle() {
        setTitle(getContext().getString(R.string.storage_location) + ": ");
        String defaultValue = StorageUtils.getInstance().getAutoImageStoragePath(getContext());
        // Falls back to the automatic storage path when no directory has been saved yet.
        String dirName = getPersistedString(defaultValue);
        File file = new File(dirName);
        if (!file.exists()) {
            setSummary(getContext().getString(R.string.absent) + "!! - " + dirName);
        } else {
            setSummary(dirName);
        }
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout linearLayout = new LinearLayout(getContext());
        // 1 is LinearLayout.VERTICAL; the padding values are in pixels.
        linearLayout.setOrientation(1);
        linearLayout.setPadding(6, 6, 6, 6);

        String defaultValue = StorageUtils.getInstance().getAutoImageStoragePath(getContext());
        String dirName = getPersistedString(defaultValue);

        View dirView = directoryChooser.createDirectoryChooserDialog(getContext().getString(R.string.choose_dir));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayout.addView(dirView, params);
        File file = new File(dirName);
        // A saved directory that no longer exists is not offered; the chooser opens at the
        // automatic path instead.
        if (!file.exists()) {
            directoryChooser.chooseDirectory(StorageUtils.getInstance().getAutoImageStoragePath(getContext()));
        } else {
            directoryChooser.chooseDirectory(dirName);
        }

        return linearLayout;
    }
}
