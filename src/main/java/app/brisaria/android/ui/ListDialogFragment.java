package app.brisaria.android.ui;

import java.util.List;

/**
 * Fragment dialog with default and user configured menu items
 *
 */
public class ListDialogFragment extends AlertDialogFragment {

    private static final String TAG = ListDialogFragment.class.getCanonicalName();
    /**
     * Null until updateContent() is called.
     */
    private List<String> list;

    public List<String> getList(){
        return list;
    }

    /**
     * Updates the content of the dialog, list, and possibly the UI
     */
    public boolean updateContent(final String title, final String message, List<String> list) {
        // Stored before the base update so the list is already set when the content is refreshed.
        this.list = list;
        return super.updateContent(title, message);
    }

    /**
     * Create a new instance of this with the given content.
     * You can also handle creation yourself with the default constructor and the create() method.
     * @param title The title
     * @param positiveButtonLabel The positive button label
     * @param icon The resource id for icon
     */
    public static ListDialogFragment newInstance(String title, String message, String positiveButtonLabel, int icon
            , String negativeButtonLabel, String neutralButtonLabel) {
        // Content is passed to create() on the new instance.
        ListDialogFragment f = new ListDialogFragment();
        f.create(title, message, positiveButtonLabel, icon, negativeButtonLabel, neutralButtonLabel);
        return f;
    }
}
