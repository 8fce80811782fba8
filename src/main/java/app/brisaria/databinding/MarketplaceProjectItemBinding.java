/*
 * Declares the four text views and the project variable for one marketplace project item, plus
 * factories that create the binding. The inflate overloads without a component fetch the default
 * component and delegate to overloads that inflate the item layout. The bind overloads wrap a view
 * that is already inflated. Subclasses implement setProject, which stores into mProject so that
 * getProject returns it.
 */
package app.brisaria.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.brisaria.R;
import app.brisaria.android.marketplace.MarketplaceProject;

public abstract class MarketplaceProjectItemBinding extends ViewDataBinding {
    @NonNull
    public final TextView paidProjectTextView;
    @NonNull
    public final TextView projectDescriptionTextView;
    @NonNull
    public final TextView projectNameTextView;
    @NonNull
    public final TextView projectTypeTextView;
    /**
     * This is null until setProject is called; the implementation reads it on each rebind to fill
     * the text views.
     */
    @Bindable
    protected MarketplaceProject mProject;
    /**
     * The four text views arrive already located and stay fixed for the life of the binding. The
     * field count tells the superclass how many observed fields to track.
     */
    protected MarketplaceProjectItemBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView paidProjectTextView
        , TextView projectDescriptionTextView
        , TextView projectNameTextView
        , TextView projectTypeTextView
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.paidProjectTextView = paidProjectTextView;
        this.projectDescriptionTextView = projectDescriptionTextView;
        this.projectNameTextView = projectNameTextView;
        this.projectTypeTextView = projectTypeTextView;
    }
    public abstract void setProject(@Nullable MarketplaceProject project);
    @Nullable
    public MarketplaceProject getProject() {
        return mProject;
    }
    @NonNull
    public static MarketplaceProjectItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // This overload fetches the default component at call time and passes it on, so both
        // inflate paths end in the same inflateInternal call.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static MarketplaceProjectItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<MarketplaceProjectItemBinding>inflateInternal(inflater, R.layout.marketplace_project_item, root, attachToRoot, component);
    }
    @NonNull
    public static MarketplaceProjectItemBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is passed, so the item view is inflated detached and nothing attaches it.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static MarketplaceProjectItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ViewDataBinding.<MarketplaceProjectItemBinding>inflateInternal(inflater, R.layout.marketplace_project_item, null, false, component);
    }
    public static MarketplaceProjectItemBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static MarketplaceProjectItemBinding bind(@NonNull View view, @Nullable Object component) {
        // The layout id lets the runtime choose the binding that matches the item layout, and the
        // cast assumes the view came from that layout.
        return (MarketplaceProjectItemBinding)bind(component, view, R.layout.marketplace_project_item);
    }
}
