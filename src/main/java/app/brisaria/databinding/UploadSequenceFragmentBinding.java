/*
 * Declares the views and two listener variables for the sequence upload screen. It holds a map, a
 * sequence list, a progress bar, an upload button, a map toggle and an included upload-progress
 * dialog. The static inflate and bind methods create the binding from the upload sequence layout;
 * overloads without a component use the default one. Subclasses implement the two listener
 * setters, which store into the protected fields that the getters return.
 */
package app.brisaria.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.brisaria.R;
import app.brisaria.android.upload.SequencesViewModel;

public abstract class UploadSequenceFragmentBinding extends ViewDataBinding {
    /**
     * This is a nested binding rather than a view. It comes from the included dialog layout and is
     * registered as a child in the constructor.
     */
    @NonNull
    public final DialogUploadInProgressBinding progressDialog;
    @NonNull
    public final com.mapbox.mapboxsdk.maps.MapView sequenceMapView;
    @NonNull
    public final androidx.recyclerview.widget.RecyclerView sequenceRecyclerView;
    @NonNull
    public final ImageView toggleMap;
    @NonNull
    public final ImageView uploadFab;
    @NonNull
    public final ProgressBar uploadSequenceProgressBar;
    /**
     * In the implementation, a tap on toggleMap calls onClick on this listener when it is not
     * null.
     */
    @Bindable
    protected SequencesViewModel.MapInteractionListener mMapInteractionListener;
    /**
     * In the implementation, a tap on uploadFab calls onClick on this listener when it is not
     * null.
     */
    @Bindable
    protected SequencesViewModel.UploadListener mUploadListener;
    protected UploadSequenceFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount
        , DialogUploadInProgressBinding progressDialog
        , com.mapbox.mapboxsdk.maps.MapView sequenceMapView
        , androidx.recyclerview.widget.RecyclerView sequenceRecyclerView
        , ImageView toggleMap
        , ImageView uploadFab
        , ProgressBar uploadSequenceProgressBar
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.progressDialog = progressDialog;
        // Marks the included binding as contained in this one, so its rebind requests go through
        // this parent instead of being scheduled on their own.
        setContainedBinding(this.progressDialog);
        this.sequenceMapView = sequenceMapView;
        this.sequenceRecyclerView = sequenceRecyclerView;
        this.toggleMap = toggleMap;
        this.uploadFab = uploadFab;
        this.uploadSequenceProgressBar = uploadSequenceProgressBar;
    }
    public abstract void setMapInteractionListener(@Nullable SequencesViewModel.MapInteractionListener mapInteractionListener);
    @Nullable
    public SequencesViewModel.MapInteractionListener getMapInteractionListener() {
        return mMapInteractionListener;
    }
    public abstract void setUploadListener(@Nullable SequencesViewModel.UploadListener uploadListener);
    @Nullable
    public SequencesViewModel.UploadListener getUploadListener() {
        return mUploadListener;
    }
    @NonNull
    public static UploadSequenceFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static UploadSequenceFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // The layout id ties every inflate path to the upload sequence layout, so the result can
        // be cast to this type.
        return ViewDataBinding.<UploadSequenceFragmentBinding>inflateInternal(inflater, R.layout.upload_sequence_fragment, root, attachToRoot, component);
    }
    @NonNull
    public static UploadSequenceFragmentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static UploadSequenceFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // With no parent and attachToRoot false, the screen is inflated detached.
        return ViewDataBinding.<UploadSequenceFragmentBinding>inflateInternal(inflater, R.layout.upload_sequence_fragment, null, false, component);
    }
    public static UploadSequenceFragmentBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static UploadSequenceFragmentBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast assumes the view was inflated from the upload sequence layout.
        return (UploadSequenceFragmentBinding)bind(component, view, R.layout.upload_sequence_fragment);
    }
}
