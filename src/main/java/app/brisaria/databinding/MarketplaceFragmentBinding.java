/*
 * Holds the marketplace screen's root constraint layout, map view, progress bar and project list
 * as public final fields, with no bindable variables. Inflation and binding go through the library
 * with the marketplace_fragment layout id, and the overloads without a component supply
 * DataBindingUtil's default component.
 */
package app.brisaria.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import app.brisaria.R;

import com.mapbox.mapboxsdk.maps.MapView;

/**
 * The class is abstract because ViewDataBinding's rebinding methods are left to a subclass.
 */
public abstract class MarketplaceFragmentBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout linearLayout;

  @NonNull
  public final MapView marketPlaceMapView;

  @NonNull
  public final ProgressBar marketplaceProgressBar;

  @NonNull
  public final RecyclerView projectRecyclerView;

  protected MarketplaceFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout linearLayout, MapView marketPlaceMapView,
      ProgressBar marketplaceProgressBar, RecyclerView projectRecyclerView) {
    // With no variables to bind, any change to these views is made by callers through the fields.
    super(_bindingComponent, _root, _localFieldCount);
    this.linearLayout = linearLayout;
    this.marketPlaceMapView = marketPlaceMapView;
    this.marketplaceProgressBar = marketplaceProgressBar;
    this.projectRecyclerView = projectRecyclerView;
  }

  @NonNull
  public static MarketplaceFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static MarketplaceFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // attachToRoot decides whether the inflated view is added to root, and the binding for that
    // view is returned either way.
    return ViewDataBinding.<MarketplaceFragmentBinding>inflateInternal(inflater, R.layout.marketplace_fragment, root, attachToRoot, component);
  }

  @NonNull
  public static MarketplaceFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static MarketplaceFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is given, so the returned root is attached to nothing.
    return ViewDataBinding.<MarketplaceFragmentBinding>inflateInternal(inflater, R.layout.marketplace_fragment, null, false, component);
  }

  public static MarketplaceFragmentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static MarketplaceFragmentBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the view having been inflated from marketplace_fragment.
    return (MarketplaceFragmentBinding)bind(component, view, R.layout.marketplace_fragment);
  }
}
