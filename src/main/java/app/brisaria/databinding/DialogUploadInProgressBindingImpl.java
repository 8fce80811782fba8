/*
 * Concrete binding for the upload-in-progress dialog, whose only job is to send clicks on the
 * cancel area to the UploadCanceledListener. The constructor takes five views from the bindings
 * array, clears their binding tags and calls invalidateAll. In the pass that follows, bit 0x2
 * makes executeBindings attach one click wrapper to the cancel view. Setting the listener raises
 * bit 0x1, which changes no view, because the click handler reads the current listener at the
 * moment of the click.
 */
package app.brisaria.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.brisaria.R;

public class DialogUploadInProgressBindingImpl extends DialogUploadInProgressBinding implements app.brisaria.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // The id-only views take slots 2 to 4 of the five-slot array, while slots 0 and 1 hold the
        // root and the cancel view.
        sViewsWithIds.put(R.id.upload_start_title, 2);
        sViewsWithIds.put(R.id.upload_start_description, 3);
        sViewsWithIds.put(R.id.uploading_progress, 4);
    }
    @Nullable
    private final android.view.View.OnClickListener mCallback2;

    public DialogUploadInProgressBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private DialogUploadInProgressBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The order must match the parent constructor: root from slot 0, description from 3, title
        // from 2, cancel from 1 and progress from 4. The 0 means there are no observable fields.
        super(bindingComponent, root, 0
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[2]
            , (android.widget.RelativeLayout) bindings[1]
            , (android.widget.TextView) bindings[4]
            );
        this.uploadInProgress.setTag(null);
        this.uploadingCancel.setTag(null);
        setRootTag(root);
        // listeners
        mCallback2 = new app.brisaria.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 is the only one executeBindings acts on, and it replaces the all-ones
                // starting value.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Any other id returns false, and a value of another type fails at the cast.
        if (app.brisaria.BR.uploadCanceledListener == variableId) {
            setUploadCanceledListener((app.brisaria.android.upload.SequencesViewModel.UploadCanceledListener) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setUploadCanceledListener(@Nullable app.brisaria.android.upload.SequencesViewModel.UploadCanceledListener UploadCanceledListener) {
        // Bit 0x1 alone leads to no view update.
        this.mUploadCanceledListener = UploadCanceledListener;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(app.brisaria.BR.uploadCanceledListener);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are copied and zeroed under the same lock the setter uses, so a set made
        // during the pass keeps its bit for the next one.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        app.brisaria.android.upload.SequencesViewModel.UploadCanceledListener mUploadCanceledListener = this.mUploadCanceledListener;

        if ((dirtyFlags & 0x2L) != 0) {

            // The wrapper is the same object on every pass, so one attachment per full rebind is
            // enough.
            this.uploadingCancel.setOnClickListener(mCallback2);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // uploadCanceledListener
        app.brisaria.android.upload.SequencesViewModel.UploadCanceledListener mUploadCanceledListener = this.mUploadCanceledListener;
        // uploadCanceledListener != null
        boolean mUploadCanceledListenerJavaLangObjectNull = false;



        // The listener is copied first, so a click uses a single value even while the setter runs,
        // and when that value is null the click is dropped.
        mUploadCanceledListenerJavaLangObjectNull = (mUploadCanceledListener) != (null);
        if (mUploadCanceledListenerJavaLangObjectNull) {




            mUploadCanceledListener.onClick();
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): uploadCanceledListener
        flag 1 (0x2L): null
    flag mapping end*/
}
