/*
 * Wires the upload screen's two buttons to listener objects and keeps an included progress dialog
 * up to date. Setting either listener stores it and sets a dirty bit. invalidateAll sets bit 0x8,
 * and changes in the included dialog set bit 0x1 through onFieldChange. executeBindings attaches
 * the two click callbacks only on a full refresh and always runs the dialog's pending bindings. A
 * tap reaches _internalCallbackOnClick with the callback's id, which reads the current listener at
 * that moment, so replacing a listener takes effect without re-attaching anything.
 */
package app.brisaria.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.brisaria.R;
import app.brisaria.android.upload.SequencesViewModel;

public class UploadSequenceFragmentBindingImpl extends UploadSequenceFragmentBinding implements app.brisaria.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // 7 is the total slot count. The root is slot 0, the two tagged image views are 1 and 2,
        // the included dialog is 3, and the id-mapped views are 4 to 6.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(7);
        // Index 0 places the dialog directly under the root layout, and its binding lands in slot
        // 3.
        sIncludes.setIncludes(0, 
            new String[] {"dialog_upload_in_progress"},
            new int[] {3},
            new int[] {app.brisaria.R.layout.dialog_upload_in_progress});
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.sequenceRecyclerView, 4);
        sViewsWithIds.put(R.id.uploadSequenceProgressBar, 5);
        sViewsWithIds.put(R.id.sequenceMapView, 6);
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    private final android.view.View.OnClickListener mCallback5;
    private final android.view.View.OnClickListener mCallback4;

    public UploadSequenceFragmentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private UploadSequenceFragmentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One local field: the included dialog, watched as field 0 so that onFieldChange can react
        // to it.
        super(bindingComponent, root, 1
            , (app.brisaria.databinding.DialogUploadInProgressBinding) bindings[3]
            , (com.mapbox.mapboxsdk.maps.MapView) bindings[6]
            , (androidx.recyclerview.widget.RecyclerView) bindings[4]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.ProgressBar) bindings[5]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.toggleMap.setTag(null);
        this.uploadFab.setTag(null);
        setRootTag(root);
        // listeners
        mCallback5 = new app.brisaria.generated.callback.OnClickListener(this, 2);
        mCallback4 = new app.brisaria.generated.callback.OnClickListener(this, 1);
        // This runs after the callbacks exist, because the rebind it requests is the pass that
        // attaches them.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x8L;
        }
        // The child keeps its own flags, so it is invalidated as well; executeBindingsOn later
        // runs only what the child has pending.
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
        // The parent counts as pending while the included dialog still has work, even when its own
        // flags are clear.
        if (progressDialog.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Ids other than those of the upload and map listeners are rejected with false.
        boolean variableSet = true;
        // Ids other than the upload and map listeners' are rejected with
        // false.
        if (app.brisaria.BR.uploadListener == variableId) {
            setUploadListener((SequencesViewModel.UploadListener) variable);
        }
        else if (app.brisaria.BR.mapInteractionListener == variableId) {
            setMapInteractionListener((SequencesViewModel.MapInteractionListener) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setUploadListener(@Nullable SequencesViewModel.UploadListener UploadListener) {
        this.mUploadListener = UploadListener;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(app.brisaria.BR.uploadListener);
        super.requestRebind();
    }
    public void setMapInteractionListener(@Nullable SequencesViewModel.MapInteractionListener MapInteractionListener) {
        this.mMapInteractionListener = MapInteractionListener;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(app.brisaria.BR.mapInteractionListener);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Forwarding gives the included dialog the same lifecycle owner as this screen.
        progressDialog.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeProgressDialog((app.brisaria.databinding.DialogUploadInProgressBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeProgressDialog(app.brisaria.databinding.DialogUploadInProgressBinding ProgressDialog, int fieldId) {
        // Only field id 0 marks this binding dirty, and returning true reports that the change was
        // taken. Other ids return false.
        if (fieldId == 0) {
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
        // The flags are read and cleared together under the lock, so a setter that runs during the
        // pass marks bits for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        app.brisaria.android.upload.SequencesViewModel.UploadListener uploadListener = mUploadListener;
        app.brisaria.android.upload.SequencesViewModel.MapInteractionListener mapInteractionListener = mMapInteractionListener;

        // Only a full refresh attaches the click callbacks. Setting a listener needs no
        // re-attachment, because each callback reads the listener field at tap time.
        if ((dirtyFlags & 0x8L) != 0) {

            this.toggleMap.setOnClickListener(mCallback5);
            this.uploadFab.setOnClickListener(mCallback4);
        }
        // The dialog's bindings run after this binding's, whatever flags were set here.
        executeBindingsOn(progressDialog);
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // mUploadListener != null
        boolean uploadListenerJavaLangObjectNull = false;
        // mMapInteractionListener != null
        boolean mapInteractionListenerJavaLangObjectNull = false;
        // uploadListener
        app.brisaria.android.upload.SequencesViewModel.UploadListener uploadListener = mUploadListener;
        // mapInteractionListener
        app.brisaria.android.upload.SequencesViewModel.MapInteractionListener mapInteractionListener = mMapInteractionListener;



        // Example: a tap on uploadFab arrives with id 1 and calls the upload listener; id 2 comes
        // from toggleMap. If the matching listener is null the tap does nothing, and any other id
        // matches no case.
        switch(sourceId) {
            case 1: {
                // mUploadListener != null
                uploadListenerJavaLangObjectNull = (uploadListener) != (null);
                if (uploadListenerJavaLangObjectNull) {
                    uploadListener.onClick();
                }
                break;
            }
            case 2: {
                // mMapInteractionListener != null
                mapInteractionListenerJavaLangObjectNull = (mapInteractionListener) != (null);
                if (mapInteractionListenerJavaLangObjectNull) {
                    mapInteractionListener.onClick();
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): progressDialog
        flag 1 (0x2L): uploadListener
        flag 2 (0x4L): mapInteractionListener
        flag 3 (0x8L): null
    flag mapping end*/
}
