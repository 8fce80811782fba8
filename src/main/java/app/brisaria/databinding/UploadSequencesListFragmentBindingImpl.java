/*
 * Data-binding implementation for the upload sequences list layout. The constructor maps the
 * inflated views into eight slots and attaches one click proxy. Changes are tracked in a
 * dirty-flag bitmask guarded by the binding's own lock. On a full refresh, the upload button gets
 * that proxy, which forwards each click to whatever upload listener is set at that moment. The
 * included progress dialog binding is invalidated, rebound and given the lifecycle owner together
 * with this one.
 */
package app.brisaria.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.brisaria.R;
import app.brisaria.android.upload.SequencesViewModel;

/**
 * Binds upload_sequences_list_fragment: the upload button's click goes to the upload listener.
 * The included progress dialog gets its cancel listener from the fragment directly.
 */
public class UploadSequencesListFragmentBindingImpl extends UploadSequencesListFragmentBinding implements app.brisaria.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Slots: 0 root, 1 the upload button, 2 the included dialog, 3 to 7 found by id.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(8);
        // Slot 0, the root, includes dialog_upload_in_progress, and its binding lands in slot 2.
        sIncludes.setIncludes(0,
            new String[] {"dialog_upload_in_progress"},
            new int[] {2},
            new int[] {R.layout.dialog_upload_in_progress});
        // Each id maps to a slot from 3 to 7, and the private constructor hands these slots to the
        // superclass in that order.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.login_button, 3);
        sViewsWithIds.put(R.id.please_switch, 4);
        sViewsWithIds.put(R.id.sequences_recycler_view, 5);
        sViewsWithIds.put(R.id.swipe_container, 6);
        sViewsWithIds.put(R.id.upload_disabled, 7);
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    /**
     * A single proxy with source id 1, created once in the constructor and reused on every rebind.
     */
    private final android.view.View.OnClickListener mCallback1;

    public UploadSequencesListFragmentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills an eight-entry array from the root view using the two static tables.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private UploadSequencesListFragmentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The count 1 matches the single local field that onFieldChange accepts, id 0, the
        // included dialog.
        super(bindingComponent, root, 1
            , (android.widget.Button) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (app.brisaria.databinding.DialogUploadInProgressBinding) bindings[2]
            , (androidx.recyclerview.widget.RecyclerView) bindings[5]
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[6]
            , (android.widget.FrameLayout) bindings[7]
            , (android.widget.ImageView) bindings[1]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // The tags used to locate views during mapBindings are cleared once the views are held in
        // fields.
        this.mboundView0.setTag(null);
        this.uploadFab.setTag(null);
        setRootTag(root);
        // The listener is this binding, so clicks come back through _internalCallbackOnClick with
        // source id 1.
        mCallback1 = new app.brisaria.generated.callback.OnClickListener(this, 1);
        // Sets the 0x8 bit, so the first executeBindings attaches the click proxy.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigned rather than ORed, because only the 0x8 bit drives work in
                // executeBindings and earlier bits add nothing.
                mDirtyFlags = 0x8L;
        }
        // The included binding is invalidated too, so both rebind on the same pass.
        progressDialog.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Bindings are still pending while the included dialog has unbound changes, even if this
        // binding's flags are clear.
        return progressDialog.hasPendingBindings();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (app.brisaria.BR.uploadSequenceListener == variableId) {
            setUploadSequenceListener((SequencesViewModel.UploadListener) variable);
        }
        else if (app.brisaria.BR.uploadCanceledListener == variableId) {
            setUploadCanceledListener((SequencesViewModel.UploadCanceledListener) variable);
        }
        else {
            // Returning false tells the caller this layout has no variable with that id.
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setUploadSequenceListener(@Nullable SequencesViewModel.UploadListener UploadSequenceListener) {
        this.mUploadSequenceListener = UploadSequenceListener;
        synchronized(this) {
            // Bit 0x2 only marks the change; the click path reads the field directly, so the new
            // listener applies without a rebind.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(app.brisaria.BR.uploadSequenceListener);
        super.requestRebind();
    }

    @Override
    public void setUploadCanceledListener(@Nullable SequencesViewModel.UploadCanceledListener UploadCanceledListener) {
        this.mUploadCanceledListener = UploadCanceledListener;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(app.brisaria.BR.uploadCanceledListener);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        progressDialog.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only a whole-object change of local field 0 sets bit 0x1 and returns true to request a
        // rebind; any other change returns false.
        if (localFieldId == 0 && fieldId == app.brisaria.BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are read and cleared under the lock, so a change made during binding sets
        // fresh bits for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The click handler is attached on a full refresh; it reads the listener at click time.
        if ((dirtyFlags & 0x8L) != 0) {
            this.uploadFab.setOnClickListener(mCallback1);
        }
        // Runs the included dialog's pending bindings after this binding's own.
        executeBindingsOn(progressDialog);
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // The field is read once into a local, so a listener cleared between the null check and
        // the call cannot cause a null dereference. sourceId is ignored because there is only one
        // callback.
        SequencesViewModel.UploadListener uploadSequenceListener = mUploadSequenceListener;
        if (uploadSequenceListener != null) {
            uploadSequenceListener.onClick();
        }
    }

    /**
     * Starts as all ones, so everything counts as dirty until the constructor's invalidateAll
     * narrows it to 0x8.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): progressDialog
        flag 1 (0x2L): uploadSequenceListener
        flag 2 (0x4L): uploadCanceledListener
        flag 3 (0x8L): null
    flag mapping end*/
}
