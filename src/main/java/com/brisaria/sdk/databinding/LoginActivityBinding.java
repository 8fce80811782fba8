package com.brisaria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.brisaria.sdk.R;

/**
 * Common base class for bindings that are inflated or requested synchronously.
 */
public abstract class LoginActivityBinding extends ViewDataBinding {

    /**
     * Inflates a view hierarchy starting from #rootView and returns
     * the binding for the root node.
     *
     * @param inflater    The LayoutInflater used to inflate the binding layout.
     * @param root        The root view to which the new hierarchy will be attached.
     * @param attachToRoot True if the inflated hierarchy should be attached to the root view.
     * @return The binding for the root node of the inflated hiearchy.
     */
    public static LoginActivityBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default component registered with DataBindingUtil.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Inflates a view hierarchy starting from #rootView and returns
     * the binding for the root node.
     *
     * @param inflater        The LayoutInflater used to inflate the binding layout.
     * @param root            The root view to which the new hierarchy will be attached.
     * @param attachToRoot    True if the inflated hierarchy should be attached to the root view.
     * @param bindingComponent The DataBindingComponent to use.
     * @return The binding for the root node of the inflated hiearchy.
     * @deprecated use {@link #inflate(LayoutInflater, ViewGroup, boolean)} instead.
     */
    @Deprecated
    @Nullable
    public static LoginActivityBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot,
            @Nullable Object bindingComponent) {
        // The result is cast to this class, so R.layout.login_activity must be the layout that
        // produces this binding. It can be null when root is null and attachToRoot is true.
        return (LoginActivityBinding)ViewDataBinding
                .inflateInternal(inflater, R.layout.login_activity, root, attachToRoot, bindingComponent);
    }

    /**
     * Inflates a view hierarchy starting from #rootView and returns
     * the binding for the root node. The hierarchy is not attached to any root view.
     *
     * @param inflater The LayoutInflater used to inflate the binding layout.
     * @return The binding for the root node of the inflated hiearchy.
     */
    @NonNull
    public static LoginActivityBinding inflate(@NonNull LayoutInflater inflater) {
        // The hierarchy is inflated without a parent and stays detached.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Inflates a view hierarchy starting from #rootView and returns
     * the binding for the root node.
     *
     * @param inflater        The LayoutInflater used to inflate the binding layout.
     * @param bindingComponent The DataBindingComponent to use.
     * @return The binding for the root node of the inflated hiearchy.
     * @deprecated use {@link #inflate(LayoutInflater)} instead.
     */
    @Deprecated
    @NonNull
    public static LoginActivityBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object bindingComponent) {
        // With a null root, LayoutInflater does not create layout params for the top view, so the
        // caller has to supply them when adding it.
        return (LoginActivityBinding)ViewDataBinding
                .inflateInternal(inflater, R.layout.login_activity, null, false, bindingComponent);
    }

    /**
     * Bind an inflated view to its binding. This is equivalent to calling
     * {@link #bind(View, Object)} with the default binding component.
     *
     * @param v The view to which to bind.
     * @return The bound binding.
     */
    @Nullable
    public static LoginActivityBinding bind(@NonNull View v) {
        // Binds an already inflated view using the default component from DataBindingUtil.
        return bind(v, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Bind an inflated view to its binding.
     *
     * @param v            The view to which to bind.
     * @param bindingComponent The DataBindingComponent to use.
     * @return The bound binding.
     * @deprecated use {@link #bind(View)} instead.
     */
    @Deprecated
    @Nullable
    public static LoginActivityBinding bind(@NonNull View v,
            @Nullable Object bindingComponent) {
        // The inherited bind takes the component first and the view second, which is the reverse
        // of this method.
        return (LoginActivityBinding)bind(bindingComponent, v, R.layout.login_activity);
    }

    /**
     * Views from the layout that carry ids. They are set once in the constructor and never
     * reassigned.
     */
    public final WebView loginWebview;
    public final ProgressBar progressBar;

    /**
     * _localFieldCount_ is the number of observable fields the binding tracks. The implementation
     * passes 0.
     */
    protected LoginActivityBinding(Object _bindingComponent_, View _root_, int _localFieldCount_,
            WebView loginWebview, ProgressBar progressBar) {
        super(_bindingComponent_, _root_, _localFieldCount_);
        this.loginWebview = loginWebview;
        this.progressBar = progressBar;
    }

}
