/*
 * Concrete binding for the photo review screen, which connects the delete button to a
 * DeleteImageListener. The constructor captures four views from the bindings array, clears their
 * binding tags and calls invalidateAll. In the pass that follows, bit 0x2 makes executeBindings
 * attach one click wrapper to the delete button. Replacing the listener raises only bit 0x1 and
 * causes no view work, because the click handler reads the listener field at the moment of the
 * click.
 */
package app.brisaria.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.brisaria.R;

public class FragmentPhotoReviewBindingImpl extends FragmentPhotoReviewBinding implements app.brisaria.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // The pager and the count are found by id into slots 2 and 3, while slot 0 is the root
        // layout and slot 1 the delete button.
        sViewsWithIds.put(R.id.photo_review_pager, 2);
        sViewsWithIds.put(R.id.photo_review_count, 3);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    @Nullable
    private final android.view.View.OnClickListener mCallback6;

    public FragmentPhotoReviewBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private FragmentPhotoReviewBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 means there are no observable fields, which is why onFieldChange always returns
        // false.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[3]
            , (androidx.viewpager.widget.ViewPager) bindings[2]
            );
        this.deleteFab.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // listeners
        mCallback6 = new app.brisaria.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This overwrites the all-ones starting flags with the one bit that attaches the
                // click wrapper.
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
        // The id matches the one passed to notifyPropertyChanged in the setter. Other ids return
        // false.
        if (app.brisaria.BR.deleteImageListener == variableId) {
            setDeleteImageListener((app.brisaria.android.upload.DeleteImageListener) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setDeleteImageListener(@Nullable app.brisaria.android.upload.DeleteImageListener DeleteImageListener) {
        // Raising bit 0x1 triggers a pass, but no view depends on that bit alone.
        this.mDeleteImageListener = DeleteImageListener;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(app.brisaria.BR.deleteImageListener);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are read and zeroed under the setter's lock, so a set made during this pass
        // keeps its bit for the next one.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        app.brisaria.android.upload.DeleteImageListener mDeleteImageListener = this.mDeleteImageListener;

        if ((dirtyFlags & 0x2L) != 0) {

            // The same wrapper object is attached on every full rebind, and it always calls back
            // into this binding.
            this.deleteFab.setOnClickListener(mCallback6);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // deleteImageListener
        app.brisaria.android.upload.DeleteImageListener mDeleteImageListener = this.mDeleteImageListener;
        // deleteImageListener != null
        boolean mDeleteImageListenerJavaLangObjectNull = false;



        // The listener is copied to a local first, so one click sees one value, and a null
        // listener means the delete click is ignored.
        mDeleteImageListenerJavaLangObjectNull = (mDeleteImageListener) != (null);
        if (mDeleteImageListenerJavaLangObjectNull) {




            mDeleteImageListener.onClick();
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): deleteImageListener
        flag 1 (0x2L): null
    flag mapping end*/
}
