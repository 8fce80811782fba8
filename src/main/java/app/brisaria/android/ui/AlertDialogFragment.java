/*
 * Wraps an AlertDialog in a retained DialogFragment whose configuration lives in the arguments
 * bundle: create() writes it, and onCreateDialog() reads it back through fetchArguments() before
 * building the dialog with the theme held in style. A custom layout, when present, replaces the
 * plain title and message and can host one extra view. Each non-null button label becomes a dialog
 * button wired to this fragment, and button clicks and cancellation are forwarded with the dialog
 * id to a DialogListener. Button visibility and the margins read from the theme are applied in
 * onShow(), once the buttons exist. The active flag, set by show(), stops create() from replacing
 * the arguments while the dialog is up.
 */
package app.brisaria.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.brisaria.R;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.activity.TabbedMainActivity;

public class AlertDialogFragment extends DialogFragment implements
        DialogInterface.OnClickListener, DialogInterface.OnShowListener {

    private final static String TAG = AlertDialogFragment.class.getCanonicalName();

    private final static String EXTRA_TITLE = "TITLE";

    private final static String EXTRA_MESSAGE = "MESSAGE";

    private final static String EXTRA_LAYOUTID = "LAYOUTID";

    private final static String EXTRA_DIALOGID = "DIALOGID";

    private final static String EXTRA_POSITIVEBUTTON = "POSITIVE";

    private final static String EXTRA_NEGATIVEBUTTON = "NEGATIVE";

    private final static String EXTRA_NEUTRALBUTTON = "NEUTRAL";


    private String title;

    private String message;

    private String positiveButton;

    private String dialogId;

    private String negativeButton;

    private String neutralButton;

    private View layout;

    private int layoutId;

    private View extraContent;

    private AlertDialog dialog;

    /**
     * Indexed in the same order as BUTTONS (negative, neutral, positive), so a visibility chosen
     * before the dialog is shown can still be applied in onShow().
     */
    private int buttonVisibility [] = {View.VISIBLE, View.VISIBLE, View.VISIBLE};

    /**
     * Maps a DialogInterface button constant to an index into buttonVisibility; getButtonIndex
     * searches it, so BUTTON_POSITIVE gives index 2.
     */
    private int BUTTONS [] = {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE};

    /**
     * Theme used both to wrap the builder's context and as the source of the button and button bar
     * margin styles.
     */
    private int style = R.style.BrisariaAppTheme_AlertDialog;

    /**
     * Left, top, right and bottom margins in pixels, filled by getStyleValues(); they stay 0 when
     * the theme names no such style.
     */
    private int buttonMargins [] = {0, 0, 0, 0};

    private int buttonBarMargins [] = {0, 0, 0, 0};

    private DialogListener listener;

    /**
     * Set by show(), cleared by dismiss(), onCancel() and button clicks. While it is true, create() refuses to
     * replace the arguments.
     */
    private boolean active = false;

    public AlertDialogFragment() {}

    /**
     * create() throws IllegalArgumentException when dialogId is null or layoutId is 0, so every
     * instance built here has a custom layout and no neutral button.
     */
    public static AlertDialogFragment newInstance(String dialogId, String title, String message, int layoutId, String positiveButton, String negativeButton) {
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        alertDialogFragment.create(dialogId, title, message, layoutId, positiveButton, negativeButton);
        return alertDialogFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Must run first: every later step reads the fields it fills, and it fails if no arguments
        // were ever set.
        fetchArguments();

        // Keeps this instance across configuration changes, so the listener, extra content and
        // visibility settings, which are not stored in the arguments, survive.
        setRetainInstance(true);

        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(
                new ContextThemeWrapper(getContext(), style));

        getStyleValues();

        // layoutId takes precedence over an already inflated layout. Title and message go to the
        // builder only when there is no custom view, because setCustomLayout writes them into the
        // layout's own text views.
        if (layoutId != 0 || layout != null) {
            if (layoutId != 0) {
                setCustomLayout(layoutId, builder);
            } else {
                setCustomLayout(layout, builder);
            }
        } else {
            if (title != null) {
                builder.setTitle(title);
            }
            if (message != null) {
                builder.setMessage(message);
            }
        }

        setButtons(builder);

        dialog =  builder.create();
        // Outside touches do not cancel the dialog; the back key still can, and that reaches
        // onCancel().
        dialog.setCanceledOnTouchOutside(false);
        // Buttons exist only after the dialog is shown, so visibility and margins wait for
        // onShow().
        dialog.setOnShowListener(this);
        return dialog;
    }


    private void getStyleValues() {
        getStyleMargins(android.R.attr.buttonBarButtonStyle, buttonMargins);
        getStyleMargins(android.R.attr.buttonBarStyle, buttonBarMargins);
    }

    /**
     * Resolves attr in the theme to a style id, then reads that style's four layout margins into
     * values; values is left unchanged if attr is missing. Each TypedArray is recycled before the
     * next one is obtained or before returning.
     */
    private void getStyleMargins(int attr, int values []) {
        TypedArray styledAttributes = getContext().obtainStyledAttributes(style, new int[]{attr});
// Get the resource id of the button layout style
        int buttonStyleResId = styledAttributes.getResourceId(0, 0);
        // getResourceId returns the default 0 when attr is absent or is not a reference.
        if (buttonStyleResId > 0) {
            styledAttributes.recycle();
// Open the button layout style for attr
            styledAttributes = getContext()
                    .obtainStyledAttributes(buttonStyleResId, new int[]{android.R.attr.layout_marginLeft,
                            android.R.attr.layout_marginTop,
                            android.R.attr.layout_marginRight,
                            android.R.attr.layout_marginBottom});
            if (styledAttributes != null) {
                getDimensions(styledAttributes, values);
                styledAttributes.recycle();
            } else {
                BrisariaLogger.d(TAG, "TypedArray for buttonBarButtonStyle " + buttonStyleResId + " not found.");
            }
        } else {
            styledAttributes.recycle();
            BrisariaLogger.d(TAG, "No buttonBarButtonStyle found.");
        }
    }

    // Get the dimensions of margins
    private void getDimensions(TypedArray styledAttr, int [] values) {
        for (int i = 0; i < values.length; i++) {
            // Index i follows the attribute array order: left, top, right, bottom. getDimension
            // yields pixels as a float, truncated here, so 7.9 becomes 7; a missing attribute
            // gives 0.
            values[i] = (int) styledAttr.getDimension(i, 0);
        }
    }

    private void setCustomLayout(int resId, final androidx.appcompat.app.AlertDialog.Builder builder) {
        // The inflated view is kept in the field so that setCustomLayout(View) and later steps
        // reach the same instance.
        this.layout = getActivity().getLayoutInflater().inflate(resId, null);
        setCustomLayout(layout, builder);
    }

    private void setCustomLayout(View layout, final androidx.appcompat.app.AlertDialog.Builder builder) {
        if (layout == null) {
            BrisariaLogger.d(TAG, "Could not set content, view is n null");
            throw new IllegalArgumentException("View is null");
        }
        if (this.extraContent != null) {
            ViewGroup layoutContent = layout.findViewById(R.id.alert_content_layout);
            if (layoutContent != null) {
                // A view may have only one parent; when the dialog is rebuilt, for example after a
                // configuration change, the extra view is still attached to the old layout, and
                // addView would throw unless it is detached first.
                if (extraContent.getParent() instanceof ViewGroup) {
                    ((ViewGroup) extraContent.getParent()).removeView(extraContent);
                }
                final int position = ((ViewGroup) this.layout).getChildCount();
                layoutContent.addView(extraContent, position);
            } else {
                BrisariaLogger.d(TAG, "Could not add extra content, viewgroup not found.");
            }
        }

        // Title and message are written into the layout's views with these ids, not set on the
        // builder.
        final TextView titleView = layout.findViewById(R.id.alert_dialog_title);
        TabbedMainActivity.setText(titleView, title);

        final TextView descriptionView = layout.findViewById(R.id.alert_dialog_description);
        TabbedMainActivity.setText(descriptionView, message);

        builder.setView(layout);
    }

    private void setButtons(final androidx.appcompat.app.AlertDialog.Builder builder) {
        if (positiveButton != null) {
            builder.setPositiveButton(this.positiveButton, this);
        }

        if (negativeButton != null) {
            builder.setNegativeButton(this.negativeButton, this);
        }

        if (neutralButton != null) {
            builder.setNeutralButton(this.neutralButton, this);
        }
    }

    /**
     * Rebuilds the whole arguments bundle on each call. Only a varargs array of exactly one
     * element sets the neutral label; none or several leave it unset. While the dialog is active
     * it returns false and the old arguments stay.
     */
    protected boolean create(String dialogId, String title, String message, int layoutId, String positiveButton, String negativeButton, String ...neutralButton) {

        if (dialogId == null || layoutId == 0) {
            throw new IllegalArgumentException("dialogId or layoutId is  illegal " + dialogId + ", " + layoutId);
        }

        Bundle args = new Bundle();
        args.putString(EXTRA_DIALOGID, dialogId);
        args.putString(EXTRA_TITLE, title);
        args.putString(EXTRA_MESSAGE, message);
        args.putInt(EXTRA_LAYOUTID, layoutId);
        args.putString(EXTRA_POSITIVEBUTTON, positiveButton);
        args.putString(EXTRA_NEGATIVEBUTTON, negativeButton);

        if (neutralButton != null && neutralButton.length == 1) {
            args.putString(EXTRA_NEUTRALBUTTON, neutralButton[0]);
        }

        // New arguments take effect only the next time onCreateDialog() runs; a dialog that is
        // already built keeps its text.
        if (!isActive()) {
            setArguments(args);
            return true;
        }
        BrisariaLogger.d(TAG, "Could not set arguments, alert is active.");
        return false;
    }

    private void fetchArguments() {
        Bundle arguments = getArguments();
        this.title = arguments.getString(EXTRA_TITLE);
        this.message = arguments.getString(EXTRA_MESSAGE);
        this.dialogId = arguments.getString(EXTRA_DIALOGID);
        this.layoutId = arguments.getInt(EXTRA_LAYOUTID);
        this.positiveButton = arguments.getString(EXTRA_POSITIVEBUTTON);
        this.negativeButton = arguments.getString(EXTRA_NEGATIVEBUTTON);
        this.neutralButton = arguments.getString(EXTRA_NEUTRALBUTTON);
    }

    public void setExtraContent(View extraContent) {
        this.extraContent = extraContent;
    }

    /**
     * Stores the visibility for buttonId, a DialogInterface BUTTON_* constant, and applies it at
     * once only when the dialog is showing; otherwise onShow() applies it. An unknown id throws
     * IllegalArgumentException.
     */
    public void setButtonVisibility(int buttonId, int visibility) {
        final int index = getButtonIndex(buttonId);
        buttonVisibility[index] = visibility;
        if (dialog != null && dialog.isShowing()) {
            setButtonsVisibility();
        }
    }

    private int getButtonIndex(int buttonId) {
        for (int i = 0; i < BUTTONS.length; i++) {
            if (BUTTONS[i] == buttonId) {
                return i;
            }
        }
        throw new IllegalArgumentException("Invalid button " + buttonId);
    }

    private void setButtonsVisibility() {
        for (int i = 0; i < BUTTONS.length; i++) {
            // dialog.getButton may return null, which the overload below only logs.
            setButtonVisibility(dialog.getButton(BUTTONS[i]), buttonVisibility[i]);
        }
    }

    private void setButtonVisibility(Button button, int visibility) {
        if (button != null) {
            button.setVisibility(visibility);
        } else {
            BrisariaLogger.d(TAG, "Button is null");
        }
    }

    /**
     * fetchArguments() refills dialogId, layoutId and the button labels from the current arguments
     * so create() receives them unchanged; only title and message are replaced. The stored neutral
     * label is passed as the single vararg, so it is kept even when null.
     */
    public boolean updateContent(String title, String message) {
        fetchArguments();
        return create(dialogId, title, message, layoutId, positiveButton, negativeButton, neutralButton);
    }

    /**
     * Works like updateContent, except that the title is also taken from the current arguments.
     */
    public boolean updateMessage(String message) {
        fetchArguments();
        return create(dialogId, title, message, layoutId, positiveButton, negativeButton, neutralButton);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BrisariaLogger.d(TAG, "onClick() " + which);
        // The listener receives a null view, and the negative button maps to onDialogCancel, not
        // onCancel. A button click closes the AlertDialog itself without going through this
        // fragment's dismiss(), so active has to be cleared here.
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                if (this.listener != null) {
                    this.listener.onDialogCancel(dialogId, null);
                }
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                if (this.listener != null) {
                    this.listener.onDialogNeutral(dialogId, null);
                }
                break;
            case DialogInterface.BUTTON_POSITIVE:
                if (this.listener != null) {
                    this.listener.onDialogOk(dialogId, null);
                }
                break;
            default:
                BrisariaLogger.d(TAG, "Not implemented dialog button " + which);
        }
        // Any button click dismisses the dialog.
        this.active = false;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached on cancellation such as the back key, not on button clicks.
        BrisariaLogger.d(TAG, "onCancel()");
        if (this.listener != null) {
            this.listener.onCancel(dialogId);
        }
        this.active = false;
    }

    @Override
    public void onShow(DialogInterface ifaceDialog) {
        setButtonsVisibility();
        setButtonMargins(ifaceDialog);
        setButtonBarMargins(ifaceDialog);
    }

    private void setButtonMargins(DialogInterface ifaceDialog) {
        setButtonMargins(ifaceDialog, DialogInterface.BUTTON_POSITIVE );
        setButtonMargins(ifaceDialog, DialogInterface.BUTTON_NEGATIVE);
        setButtonMargins(ifaceDialog, DialogInterface.BUTTON_NEUTRAL);
    }

    private void setButtonMargins(DialogInterface ifaceDialog, int buttonId) {
        final AlertDialog dialog = ((AlertDialog) ifaceDialog);
        final Button button = dialog.getButton(buttonId);
        if (button != null) {
            final ViewGroup.LayoutParams params = button.getLayoutParams();
            if (params instanceof LinearLayout.LayoutParams) {
                setMargins ((LinearLayout.LayoutParams) params, buttonMargins);
            } else {
                BrisariaLogger.d(TAG, "Can not set button layout parameters, not instance of LinearLayout");
            }
        }
    }
    /**
     * The positive button's parent is taken as the button bar; its margins change only when it
     * sits in a LinearLayout.
     */
    private void setButtonBarMargins(DialogInterface ifaceDialog)  {
        final AlertDialog dialog = ((AlertDialog) ifaceDialog);
        final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        final View parent = (View) button.getParent();
        final ViewGroup.LayoutParams paramsBar = parent.getLayoutParams();
        if (paramsBar instanceof LinearLayout.LayoutParams) {
            setMargins ((LinearLayout.LayoutParams) paramsBar, buttonBarMargins);
        }
    }

    /**
     * margins must hold four values in the order left, top, right, bottom.
     */
    private void setMargins(LinearLayout.LayoutParams params, int [] margins) {
        params.setMargins(margins[0], margins[1], margins[2], margins[3]);
    }

    public boolean isActive() {
        return this.active;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
        BrisariaLogger.d(TAG, "show() " + tag);
        // active is set after the show transaction is committed; isActive() then reports true
        // until dismissal, cancellation or a button click.
        this.active = true;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        BrisariaLogger.d(TAG, "dismiss() " + getTag());
        this.active = false;
    }

    public DialogListener getListener() {
        return listener;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }
}
