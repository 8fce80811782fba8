/*
 * Binds the marketplace fragment layout. The static table gives three views their binding slots.
 * The public constructor has the data binding runtime gather the root and those views into a
 * four-slot array, and the private constructor passes them to the superclass and schedules one
 * rebind. No variable is declared, so the only dirty flag is the full-refresh bit, and
 * executeBindings just clears it without setting any view values.
 */
package app.brisaria.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.brisaria.R;

public class MarketplaceFragmentBindingImpl extends MarketplaceFragmentBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slot 0 is the root layout, so these views take slots 1 to 3; the 4 passed to mapBindings
        // is that total count.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.marketPlaceMapView, 1);
        sViewsWithIds.put(R.id.projectRecyclerView, 2);
        sViewsWithIds.put(R.id.marketplaceProgressBar, 3);
    }

    public MarketplaceFragmentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    /**
     * The casts follow the superclass parameter order, which puts slot 3 (the progress bar) before
     * slot 2 (the recycler).
     */
    private MarketplaceFragmentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (com.mapbox.mapboxsdk.maps.MapView) bindings[1]
            , (android.widget.ProgressBar) bindings[3]
            , (androidx.recyclerview.widget.RecyclerView) bindings[2]
            );
        this.linearLayout.setTag(null);
        // setRootTag stores this binding on the root view so that a later bind of the same view
        // can find it.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns rather than ORs: 0x1 is the only flag, and this replaces the
                // all-ones start value with the single full-refresh bit.
                mDirtyFlags = 0x1L;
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
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // With nothing to write, clearing the flags is the whole pass, and hasPendingBindings
        // stays false until the next invalidateAll.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}
