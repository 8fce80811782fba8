/*
 * Declares the views and two listener variables for the screen that lists sequences to upload. It
 * holds a swipe container around the list, an upload button, a login button, a text view, a frame
 * layout and an included upload-progress dialog. Static inflate and bind methods build the binding
 * from the upload sequences list layout, and overloads without a component use the default one.
 * Subclasses implement the two listener setters, which store into the protected fields that the
 * getters return.
 */
package app.brisaria.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.brisaria.R;
import app.brisaria.android.upload.SequencesViewModel;

public abstract class UploadSequencesListFragmentBinding extends ViewDataBinding {
    @NonNull
    public final Button loginButton;
    @NonNull
    public final TextView pleaseSwitch;
    /**
     * This is a nested binding for the included dialog layout, registered as a child in the
     * constructor.
     */
    @NonNull
    public final DialogUploadInProgressBinding progressDialog;
    @NonNull
    public final androidx.recyclerview.widget.RecyclerView sequencesRecyclerView;
    @NonNull
    public final androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipeContainer;
    @NonNull
    public final FrameLayout uploadDisabled;
    @NonNull
    public final ImageView uploadFab;
    /**
     * It uses the same upload listener interface as the sequence upload screen, under a different
     * variable name.
     */
    @Bindable
    protected SequencesViewModel.UploadListener mUploadSequenceListener;
    /**
     * This is null until the subclass setter stores a value; the getter returns it unchanged.
     */
    @Bindable
    protected SequencesViewModel.UploadCanceledListener mUploadCanceledListener;
    /**
     * Each view arrives already located and stays fixed for the life of the binding.
     */
    protected UploadSequencesListFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount
        , Button loginButton
        , TextView pleaseSwitch
        , DialogUploadInProgressBinding progressDialog
        , androidx.recyclerview.widget.RecyclerView sequencesRecyclerView
        , androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipeContainer
        , FrameLayout uploadDisabled
        , ImageView uploadFab
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.loginButton = loginButton;
        this.pleaseSwitch = pleaseSwitch;
        this.progressDialog = progressDialog;
        // Registering the dialog as contained sends its rebind requests through this parent
        // binding.
        setContainedBinding(this.progressDialog);
        this.sequencesRecyclerView = sequencesRecyclerView;
        this.swipeContainer = swipeContainer;
        this.uploadDisabled = uploadDisabled;
        this.uploadFab = uploadFab;
    }
    public abstract void setUploadSequenceListener(@Nullable SequencesViewModel.UploadListener uploadSequenceListener);
    @Nullable
    public SequencesViewModel.UploadListener getUploadSequenceListener() {
        return mUploadSequenceListener;
    }
    public abstract void setUploadCanceledListener(@Nullable SequencesViewModel.UploadCanceledListener uploadCanceledListener);
    @Nullable
    public SequencesViewModel.UploadCanceledListener getUploadCanceledListener() {
        return mUploadCanceledListener;
    }
    @NonNull
    public static UploadSequencesListFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // This overload fetches the default component at call time and passes it to the overload
        // that inflates the layout.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static UploadSequencesListFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<UploadSequencesListFragmentBinding>inflateInternal(inflater, R.layout.upload_sequences_list_fragment, root, attachToRoot, component);
    }
    @NonNull
    public static UploadSequencesListFragmentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static UploadSequencesListFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // With no parent and attachToRoot false, the screen is inflated detached.
        return ViewDataBinding.<UploadSequencesListFragmentBinding>inflateInternal(inflater, R.layout.upload_sequences_list_fragment, null, false, component);
    }
    public static UploadSequencesListFragmentBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static UploadSequencesListFragmentBinding bind(@NonNull View view, @Nullable Object component) {
        // The layout id lets the runtime pick the matching binding, and the cast assumes the view
        // came from the upload sequences list layout.
        return (UploadSequencesListFragmentBinding)bind(component, view, R.layout.upload_sequences_list_fragment);
    }
}
