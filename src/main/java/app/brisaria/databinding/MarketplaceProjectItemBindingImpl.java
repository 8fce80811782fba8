/*
 * Fills one marketplace project card from a MarketplaceProject. setProject stores the project,
 * sets dirty bit 0x1 and requests a rebind; invalidateAll sets bit 0x2. executeBindings later
 * takes a snapshot of those bits and clears them under the lock. It then reads the name,
 * description, payment and type from the project and writes three texts, plus the type label's
 * text and colour. Both bits lead to the same full refresh, so any change redraws every view on
 * the card.
 */
package app.brisaria.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.brisaria.R;
import app.brisaria.android.marketplace.MarketplaceProject;
import app.brisaria.android.marketplace.MarketplaceProjectType;

public class MarketplaceProjectItemBindingImpl extends MarketplaceProjectItemBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // No view is found through an id table; all five slots come from tags in the item layout.
        sViewsWithIds = null;
    }
    @NonNull
    private final androidx.cardview.widget.CardView mboundView0;

    public MarketplaceProjectItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private MarketplaceProjectItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots follow the layout: 1 is the type label, 2 the paid label, 3 the name and 4 the
        // description. The casts are reordered to match the superclass parameters.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[1]
            );
        this.mboundView0 = (androidx.cardview.widget.CardView) bindings[0];
        // Clearing the tags that the runtime used to find these views leaves those tags free for
        // other use.
        this.mboundView0.setTag(null);
        this.paidProjectTextView.setTag(null);
        this.projectDescriptionTextView.setTag(null);
        this.projectNameTextView.setTag(null);
        this.projectTypeTextView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns rather than ORs, so the all-ones start value becomes the single bit
                // that stands for a full refresh.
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
        // Any id other than the project's returns false, so the caller knows the variable was not
        // taken.
        boolean variableSet = true;
        // Any id other than the project's returns false so the caller knows it was not
        // taken.
        if (app.brisaria.BR.project == variableId) {
            setProject((MarketplaceProject) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * The flag update is locked, and requestRebind schedules the refresh rather than running it,
     * so several setters in a row lead to one pass.
     */
    public void setProject(@Nullable MarketplaceProject Project) {
        this.mProject = Project;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // This tells observers of this binding that its project property changed, separately from
        // the rebind requested next.
        notifyPropertyChanged(app.brisaria.BR.project);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are copied and cleared together under the lock. A setter that runs during the
        // pass marks bits for the next pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int projectTypeTextViewAndroidColorAttrProjectTypeTextView = 0;
        app.brisaria.android.marketplace.MarketplaceProject project = mProject;
        app.brisaria.android.marketplace.MarketplaceProjectType projectType = null;
        java.lang.String projectName = null;
        boolean projectPayed = false;
        java.lang.String projectTypeTextViewAndroidResourcesProjectTypeTextView = null;
        java.lang.String projectDescription = null;
        boolean isTypeCapture = false;
        java.lang.String paiedText = null;

        // The 0x3 mask covers both setProject and invalidateAll, so either one recomputes every
        // value.
        if ((dirtyFlags & 0x3L) != 0) {


            // With a null project every read keeps its default. The paid text, name and
            // description become null, and because a null type is not CAPTURE, the card shows the
            // verification label and colour.
            if (project != null) {
                // read project.type
                projectType = project.getType();
                // read project.name
                projectName = project.getName();
                // read project.payed
                projectPayed = project.getPayed();
                // read project.description
                projectDescription = project.getDescription();
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(projectPayed) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }


            // read project.type == CAPTURE
            isTypeCapture = (projectType) == (MarketplaceProjectType.CAPTURE);
        if((dirtyFlags & 0x3L) != 0) {
                if(isTypeCapture) {
                        dirtyFlags |= 0x8L;
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x4L;
                        dirtyFlags |= 0x10L;
                }
        }


            // read project.payed ? @string/paied_project : null
            paiedText = ((projectPayed) ? (paidProjectTextView.getResources().getString(R.string.paied_project)) : (null));
            // read project.type == CAPTURE ? @color/marketplace_capture_project : @color/marketplace_verification_project
            projectTypeTextViewAndroidColorAttrProjectTypeTextView = ((isTypeCapture) ? (getColorFromResource(projectTypeTextView, R.color.marketplace_capture_project)) : (getColorFromResource(projectTypeTextView, R.color.marketplace_verification_project)));
            // read project.type == CAPTURE ? @string/marketplace_capture_project : @string/marketplace_verification_project
            projectTypeTextViewAndroidResourcesProjectTypeTextView = ((isTypeCapture) ? (projectTypeTextView.getResources().getString(R.string.marketplace_capture_project)) : (projectTypeTextView.getResources().getString(R.string.marketplace_verification_project)));
        }
        // Example: a paid CAPTURE project named Ridge sets the paid label to the paied_project
        // string and the name label to Ridge. The type label gets the capture string in the
        // capture colour.
        if ((dirtyFlags & 0x3L) != 0) {

            // An unpaid project sends null here, which clears any paid text left from an earlier
            // project.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.paidProjectTextView, paiedText);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.projectDescriptionTextView, projectDescription);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.projectNameTextView, projectName);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.projectTypeTextView, projectTypeTextViewAndroidResourcesProjectTypeTextView);
            // The colour is set on every pass, so a card rebound from a CAPTURE project to another
            // type does not keep the capture colour.
            this.projectTypeTextView.setTextColor(projectTypeTextViewAndroidColorAttrProjectTypeTextView);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
