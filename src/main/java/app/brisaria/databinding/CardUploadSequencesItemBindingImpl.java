/*
 * Binds one upload sequence card. A sequence and a click listener come in through the setters or
 * setVariable, and each setter raises a dirty bit and asks for a rebind. executeBindings then
 * turns the sequence into the card's texts, thumbnail, date, organization name and avatar, and the
 * visibility of the lock and the skipped status. The dirty bits are shared state guarded by
 * synchronized(this): 0x1 marks the listener, 0x2 the sequence and 0x4 a full rebind, while 0x8 to
 * 0x100 record within one pass which side of each condition was taken. A click on the root layout
 * reaches _internalCallbackOnClick, which hands the current sequence to the listener.
 */
package app.brisaria.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.brisaria.R;

/**
 * Implementing the callback Listener lets the single click wrapper made in the constructor call
 * back into _internalCallbackOnClick with source id 1.
 */
public class CardUploadSequencesItemBindingImpl extends CardUploadSequencesItemBinding implements app.brisaria.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // There are no included layouts, so mapBindings has none to resolve.
        sIncludes = null;
        // Views that carry only an id are found by that id, and the number stored with each is its
        // slot in the bindings array. This is why the constructor reads the photo frame from slot
        // 9, the organization layout from slot 10 and the compass view from slot 11.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.sequence_foto_layout, 9);
        sViewsWithIds.put(R.id.org_layout, 10);
        sViewsWithIds.put(R.id.compassView, 11);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    /**
     * One click wrapper is kept for the life of the binding. It is attached to the root layout
     * only in a pass where the full rebind bit 0x4 is set.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback3;

    public CardUploadSequencesItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the inflated tree and returns 12 slots. Slots 0 to 8 hold the views
        // this binding writes to, and slots 9 to 11 hold the id-only views listed in
        // sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private CardUploadSequencesItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 is the number of observable fields, so onFieldChange never has a field to react
        // to. Each cast must match the layout's view type, and the order must match the parent
        // constructor's parameters.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[5]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[6]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.ImageView) bindings[4]
            , (de.hdodenhof.circleimageview.CircleImageView) bindings[2]
            , (android.widget.LinearLayout) bindings[10]
            , (android.widget.TextView) bindings[3]
            , (android.widget.FrameLayout) bindings[9]
            );
        // The binding tags are cleared once the views are captured. The root instead gets its own
        // tag through setRootTag, so the binding can be found from the root view.
        this.cardDate.setTag(null);
        this.cardDescription.setTag(null);
        this.cardImage.setTag(null);
        this.cardUploadSkippedStatus.setTag(null);
        this.cardUploadStatus.setTag(null);
        this.lockImage.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.orgImage.setTag(null);
        this.orgName.setTag(null);
        setRootTag(root);
        // listeners
        mCallback3 = new app.brisaria.generated.callback.OnClickListener(this, 1);
        // This replaces the all-ones starting value of mDirtyFlags with just 0x4, so the first
        // pass fills every view and attaches the click wrapper.
        invalidateAll();
    }

    /**
     * Setting only bit 0x4 is enough, because executeBindings tests 0x6 for the sequence-derived
     * views and 0x4 for the listener attachment. requestRebind then schedules the pass.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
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
        if (app.brisaria.BR.sequenceClickListener == variableId) {
            setSequenceClickListener((app.brisaria.android.upload.SequenceClickListener) variable);
        }
        else if (app.brisaria.BR.sequence == variableId) {
            setSequence((com.brisaria.sdk.sequences.MAPSequence) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setSequenceClickListener(@Nullable app.brisaria.android.upload.SequenceClickListener SequenceClickListener) {
        this.mSequenceClickListener = SequenceClickListener;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(app.brisaria.BR.sequenceClickListener);
        super.requestRebind();
    }
    @Override
    public void setSequence(@Nullable com.brisaria.sdk.sequences.MAPSequence Sequence) {
        this.mSequence = Sequence;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(app.brisaria.BR.sequence);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are copied and zeroed in one locked step. A setter that runs during this pass
        // raises its bit again and gets a pass of its own rather than being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The defaults below remain when the sequence, its status or its organization is null:
        // counts of 0, no thumbnail file, no date, and a null key.
        int cardUploadSkippedStatusAndSkippedNoGTZeroVISIBLEGONE = 0;
        int lockImageVISIBLEGONE = 0;
        // This is filled from the sequence_card_upload_status plural, with uploadLeft used both as
        // the quantity that picks the plural form for the current locale and as the two format
        // arguments.
        java.lang.String cardUploadStatusAndroidPluralsSequenceCardUploadStatusInteger1InCardUploadStatusAndroidPluralsSequenceCardUploadStatusInteger1java = null;
        app.brisaria.android.upload.SequenceClickListener mSequenceClickListener = this.mSequenceClickListener;
        com.brisaria.sdk.sequences.MAPSequence mSequence = this.mSequence;
        java.lang.String orgKeyBrisaria = null;
        boolean hasFaultyImages = false;
        int skipped = 0;
        // With no status both subtracted counts are 0, so the value equals the image count: for
        // example, 7 images give 7.
        int uploadLeft = 0;
        java.util.List<java.io.File> mSequenceImageFiles = null;
        com.brisaria.sdk.sequences.Status mSequenceStatus = null;
        java.util.Date mSequenceSequenceDate = null;
        java.lang.String cardDescriptionAndroidPluralsSequenceCardTitleInteger0InCardDescriptionAndroidPluralsSequenceCardTitleInteger0java = null;
        com.brisaria.sdk.MAPOrganization mSequenceMapOrganization = null;
        java.lang.String cardUploadSkippedStatusAndroidPluralsSequenceCardSkippedUploadStatusInteger2InCardUploadSkippedStatusAndroidPluralsSequenceCardSkippedUploadStatusInteger2java = null;
        int mSequenceImageCount = 0;
        java.io.File mSequenceImageFilesGet0 = null;
        int mSequenceStatusFaultyImagesNo = 0;
        int mSequenceStatusUploadedNbrOfImages = 0;
        java.lang.String mSequenceMapOrganizationKey = null;
        boolean mSequenceMapOrganizationPrivateRepository = false;


        // Runs when the sequence changes (0x2) or on a full rebind (0x4). Example: 10 images, 5
        // uploaded and 2 faulty give skipped 2 and uploadLeft 3, and the skipped status is shown.
        if ((dirtyFlags & 0x6L) != 0) {



                // A null sequence leaves every derived value at its default. The card then shows
                // zero counts, hides the skipped status and the lock, and takes the fallback
                // organization name.
                if (mSequence != null) {
                    // read mSequence.imageFiles
                    mSequenceImageFiles = mSequence.getImageFiles();
                    // read mSequence.status
                    mSequenceStatus = mSequence.getStatus();
                    // read mSequence.sequenceDate
                    mSequenceSequenceDate = mSequence.getSequenceDate();
                    // read mSequence.mapOrganization
                    mSequenceMapOrganization = mSequence.getMapOrganization();
                    // read mSequence.imageCount
                    mSequenceImageCount = mSequence.getImageCount();
                }


                // Only the first file becomes the thumbnail. A null or empty list leaves it null
                // when it is passed to setSrc.
                if (mSequenceImageFiles != null && !mSequenceImageFiles.isEmpty()) {
                    // read mSequence.imageFiles.get(0)
                    mSequenceImageFilesGet0 = mSequenceImageFiles.get(0);
                }
                // Without a status both counts stay 0, and the skipped status is hidden.
                if (mSequenceStatus != null) {
                    // read mSequence.status.faultyImagesNo
                    mSequenceStatusFaultyImagesNo = mSequenceStatus.getFaultyImagesNo();
                    // read mSequence.status.uploadedNbrOfImages
                    mSequenceStatusUploadedNbrOfImages = mSequenceStatus.getUploadedNbrOfImages();
                }
                // Without an organization the key stays null and the private flag stays false,
                // which hides the lock image.
                if (mSequenceMapOrganization != null) {
                    // read mSequence.mapOrganization.key
                    mSequenceMapOrganizationKey = mSequenceMapOrganization.getKey();
                    // read mSequence.mapOrganization.isPrivate_repository()
                    mSequenceMapOrganizationPrivateRepository = mSequenceMapOrganization.isPrivate_repository();
                }
                // read @android:plurals/sequence_card_title
                cardDescription.getResources().getQuantityString(R.plurals.sequence_card_title, mSequenceImageCount, mSequenceImageCount, mSequenceImageCount);
                // read @android:plurals/sequence_card_title(mSequence.imageCount,mSequence.imageCount)
                cardDescription.getResources().getQuantityString(R.plurals.sequence_card_title, mSequenceImageCount, mSequenceImageCount, mSequenceImageCount);
                // read @android:plurals/sequence_card_title(mSequence.imageCount,mSequence.imageCount) into the description text
                cardDescriptionAndroidPluralsSequenceCardTitleInteger0InCardDescriptionAndroidPluralsSequenceCardTitleInteger0java = cardDescription.getResources().getQuantityString(R.plurals.sequence_card_title, mSequenceImageCount, mSequenceImageCount, mSequenceImageCount);
                // read mSequence.status.faultyImagesNo, the images the upload skipped
                skipped = mSequenceStatusFaultyImagesNo;
                // read mSequence.status.faultyImagesNo > 0
                hasFaultyImages = (mSequenceStatusFaultyImagesNo) > (0);

                // read mSequence.imageCount - mSequence.status.uploadedNbrOfImages - mSequence.status.faultyImagesNo
                uploadLeft = (mSequenceImageCount - mSequenceStatusUploadedNbrOfImages) - mSequenceStatusFaultyImagesNo;

            // These branch bits exist only in the local copy of the flags and never reach
            // mDirtyFlags. They tell the blocks after the sequence block which value to compute in
            // this pass.
            if((dirtyFlags & 0x6L) != 0) {
                if(hasFaultyImages) {
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }

            if((dirtyFlags & 0x6L) != 0) {
                if(mSequenceMapOrganizationKey != null) {
                        dirtyFlags |= 0x40L;
                }
                else {
                        dirtyFlags |= 0x20L;
                }
            }

            if((dirtyFlags & 0x6L) != 0) {
                // A private repository takes 0x100. A public one, or a missing organization, takes
                // 0x80.
                if(mSequenceMapOrganizationPrivateRepository) {
                        dirtyFlags |= 0x100L;
                }
                else {
                        dirtyFlags |= 0x80L;
                }
            }


                // read @android:plurals/sequence_card_skipped_upload_status(skipped,skipped)
                cardUploadSkippedStatus.getResources().getQuantityString(R.plurals.sequence_card_skipped_upload_status, skipped, skipped, skipped);
                // read @android:plurals/sequence_card_skipped_upload_status(skipped,skipped) into the skipped status text
                cardUploadSkippedStatusAndroidPluralsSequenceCardSkippedUploadStatusInteger2InCardUploadSkippedStatusAndroidPluralsSequenceCardSkippedUploadStatusInteger2java = cardUploadSkippedStatus.getResources().getQuantityString(R.plurals.sequence_card_skipped_upload_status, skipped, skipped, skipped);
                // read @android:plurals/sequence_card_skipped_upload_status
                cardUploadSkippedStatus.getResources().getQuantityString(R.plurals.sequence_card_skipped_upload_status, skipped, skipped, skipped);

        }

            // Both branches give VISIBLE only when faultyImagesNo is above zero. For example, 0
            // faulty images hide the skipped status and 2 show it.
            if ((dirtyFlags & 0x10L) != 0) {

                    // read mSequence.status.faultyImagesNo > 0 ? View.VISIBLE : View.GONE
                    cardUploadSkippedStatusAndSkippedNoGTZeroVISIBLEGONE = ((mSequenceStatusFaultyImagesNo > 0) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
            else if ((dirtyFlags & 0x8L) != 0) {

                    // read mSequence.status.faultyImagesNo > 0 ? View.VISIBLE : View.GONE
                    cardUploadSkippedStatusAndSkippedNoGTZeroVISIBLEGONE = ((mSequenceStatusFaultyImagesNo > 0) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
        // The name and avatar fall back to "Brisaria" whenever the key is null, for example for a
        // sequence without an organization.
        if ((dirtyFlags & 0x40L) != 0) {

                // read mSequence.mapOrganization.key != null
                orgKeyBrisaria = ((mSequenceMapOrganizationKey) != (null)) ? mSequenceMapOrganizationKey : "Brisaria";
        }
        else if ((dirtyFlags & 0x20L) != 0) {


                // This same literal reaches both setOrgAvatar and setText below, so the name and
                // the avatar always agree.
                orgKeyBrisaria = "Brisaria";
        }
        // The lock is VISIBLE only for a private repository and GONE otherwise, including when no
        // organization is set.
        if ((dirtyFlags & 0x100L) != 0) {

                // read mSequence.mapOrganization.isPrivate_repository() ? View.VISIBLE : View.GONE
                lockImageVISIBLEGONE = ((mSequenceMapOrganizationPrivateRepository) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        else if ((dirtyFlags & 0x80L) != 0) {


                // read mSequence.mapOrganization.isPrivate_repository() ? View.VISIBLE : View.GONE
                lockImageVISIBLEGONE = ((mSequenceMapOrganizationPrivateRepository) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        // uploadLeft is final here, so the upload status text matches the counts read at the start
        // of this pass.
        if ((dirtyFlags & 0x6L) != 0) {

                // read @android:plurals/sequence_card_upload_status(uploadLeft,uploadLeft)
                cardUploadStatus.getResources().getQuantityString(R.plurals.sequence_card_upload_status, uploadLeft, uploadLeft, uploadLeft);
                // read @android:plurals/sequence_card_upload_status(uploadLeft,uploadLeft)
                cardUploadStatus.getResources().getQuantityString(R.plurals.sequence_card_upload_status, uploadLeft, uploadLeft, uploadLeft);
                // read @android:plurals/sequence_card_upload_status(uploadLeft,uploadLeft) into the upload status text
                cardUploadStatusAndroidPluralsSequenceCardUploadStatusInteger1InCardUploadStatusAndroidPluralsSequenceCardUploadStatusInteger1java = cardUploadStatus.getResources().getQuantityString(R.plurals.sequence_card_upload_status, uploadLeft, uploadLeft, uploadLeft);

        }

        // Views other than the root are written only when the sequence changed or on a full
        // rebind. A pass caused by a listener change alone leaves them as they were.
        if ((dirtyFlags & 0x6L) != 0) {

            // The date, the image file and the key may be null at this point, and what the card
            // shows for them then is decided inside the adapters.
            app.brisaria.android.BindingAdaptersKt.setDate(this.cardDate, mSequenceSequenceDate);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.cardDescription, cardDescriptionAndroidPluralsSequenceCardTitleInteger0InCardDescriptionAndroidPluralsSequenceCardTitleInteger0java);
            app.brisaria.android.BindingAdaptersKt.setSrc(this.cardImage, mSequenceImageFilesGet0);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.cardUploadSkippedStatus, cardUploadSkippedStatusAndroidPluralsSequenceCardSkippedUploadStatusInteger2InCardUploadSkippedStatusAndroidPluralsSequenceCardSkippedUploadStatusInteger2java);
            this.cardUploadSkippedStatus.setVisibility(cardUploadSkippedStatusAndSkippedNoGTZeroVISIBLEGONE);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.cardUploadStatus, cardUploadStatusAndroidPluralsSequenceCardUploadStatusInteger1InCardUploadStatusAndroidPluralsSequenceCardUploadStatusInteger1java);
            this.lockImage.setVisibility(lockImageVISIBLEGONE);
            // orgImage receives the key string or the fallback, not the organization object, so
            // the avatar depends on that string alone.
            app.brisaria.android.BindingAdaptersKt.setOrgAvatar(this.orgImage, orgKeyBrisaria);
            app.brisaria.android.BindingAdaptersKt.setText(this.orgName, orgKeyBrisaria);
        }
        // Attaching the wrapper on a full rebind is enough, because the wrapper object never
        // changes and the listener it calls is read at click time.
        if ((dirtyFlags & 0x4L) != 0) {

            this.mboundView0.setOnClickListener(mCallback3);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // sequenceClickListener
        app.brisaria.android.upload.SequenceClickListener mSequenceClickListener = this.mSequenceClickListener;
        // sequence
        com.brisaria.sdk.sequences.MAPSequence mSequence = this.mSequence;
        // sequenceClickListener != null
        boolean mSequenceClickListenerJavaLangObjectNull = false;



        // The listener and the sequence are copied to locals first, so one click uses a consistent
        // pair even if a setter replaces them meanwhile. A null listener makes the click do
        // nothing.
        mSequenceClickListenerJavaLangObjectNull = (mSequenceClickListener) != (null);
        if (mSequenceClickListenerJavaLangObjectNull) {




            // The sequence is passed as it stands and is null if none was ever set.
            mSequenceClickListener.onClick(mSequence);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): sequenceClickListener
        flag 1 (0x2L): sequence
        flag 2 (0x4L): null
        flag 3 (0x8L): mSequence.status.faultyImagesNo > 0 is false
        flag 4 (0x10L): mSequence.status.faultyImagesNo > 0 is true
        flag 5 (0x20L): mSequence.mapOrganization.key == null
        flag 6 (0x40L): mSequence.mapOrganization.key != null
        flag 7 (0x80L): mSequence.mapOrganization.isPrivate_repository() is false
        flag 8 (0x100L): mSequence.mapOrganization.isPrivate_repository() is true
    flag mapping end*/
}
