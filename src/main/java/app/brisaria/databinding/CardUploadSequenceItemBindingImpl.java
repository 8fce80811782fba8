/*
 * Concrete binding for the single-image card. It keeps a bit mask of changed inputs and applies
 * only those to the views when executeBindings runs. Each setter stores its value, sets its bit,
 * notifies observers and requests a rebind. executeBindings copies and clears the mask under the
 * lock, loads the image file into the card image, and on the first pass attaches the click
 * callback to the root layout. That callback forwards the current image file to the current click
 * listener.
 */
package app.brisaria.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CardUploadSequenceItemBindingImpl extends CardUploadSequenceItemBinding implements app.brisaria.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback7;

    public CardUploadSequenceItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 2 is the number of views to collect: index 0 is the ConstraintLayout root and index 1
        // the ImageView, matching the casts below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private CardUploadSequenceItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 0 local observable fields, which is why onFieldChange can always return false.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[1]
            );
        this.cardImage.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // listeners
        mCallback7 = new app.brisaria.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 marks a full pass. For example, after this call executeBindings sees 0x4, so
                // both its 0x6 and its 0x4 tests pass, and the image and the click callback are
                // both applied.
                mDirtyFlags = 0x4L;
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
        // The ids match the notifyPropertyChanged calls below. Any other id returns false.
        if (app.brisaria.BR.imageClickListener == variableId) {
            setImageClickListener((app.brisaria.android.upload.ImageClickListener) variable);
        }
        else if (app.brisaria.BR.sequenceImage == variableId) {
            setSequenceImage((java.io.File) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setImageClickListener(@Nullable app.brisaria.android.upload.ImageClickListener ImageClickListener) {
        this.mImageClickListener = ImageClickListener;
        synchronized(this) {
            // 0x1 by itself passes neither test in executeBindings, because the listener is read
            // at click time rather than bound to a view.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(app.brisaria.BR.imageClickListener);
        super.requestRebind();
    }
    public void setSequenceImage(@Nullable java.io.File SequenceImage) {
        this.mSequenceImage = SequenceImage;
        synchronized(this) {
            // 0x2 passes the 0x6 test, so the next pass reloads the image without touching the
            // click callback.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(app.brisaria.BR.sequenceImage);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so field changes never cause a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and clearing happen under the lock the setters use, so a setter running
            // during this pass sets a fresh bit for the next pass and is not lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        app.brisaria.android.upload.ImageClickListener imageClickListener = mImageClickListener;
        java.io.File sequenceImage = mSequenceImage;

        // 0x6 covers sequenceImage (0x2) and the full pass (0x4); a null file is passed to setSrc
        // unchanged.
        if ((dirtyFlags & 0x6L) != 0) {

                app.brisaria.android.BindingAdaptersKt.setSrc(this.cardImage, sequenceImage);
        }
        if ((dirtyFlags & 0x4L) != 0) {

            // The callback object never changes, so it is attached only on a full pass.
            this.mboundView0.setOnClickListener(mCallback7);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // imageClickListener
        app.brisaria.android.upload.ImageClickListener imageClickListener = mImageClickListener;
        // sequenceImage
        java.io.File sequenceImage = mSequenceImage;
        // imageClickListener != null
        boolean imageClickListenerJavaLangObjectNull = false;



        // A null listener makes the click a no-op; the file is passed through even when it is
        // null.
        imageClickListenerJavaLangObjectNull = (imageClickListener) != (null);
        if (imageClickListenerJavaLangObjectNull) {



            imageClickListener.onClick(sequenceImage);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): imageClickListener
        flag 1 (0x2L): sequenceImage
        flag 2 (0x4L): null
    flag mapping end*/
}
