/*
 * Maps the login_activity layout id to its binding class, but only when the root view carries the
 * expected tag. Any other layout, and any multi-view root, yields null, and the id-to-name lookup
 * knows only id 0.
 */
package com.brisaria.sdk;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.brisaria.sdk.databinding.LoginActivityBindingImpl;

/**
 * Resolves the SDK module's one data-binding layout, login_activity, to its binding class.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

  private static final String LOGIN_ACTIVITY_TAG = "layout/login_activity_0";

  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    if (layoutId != R.layout.login_activity) {
      return null;
    }
    // A root whose tag differs is rejected with an exception, so no binding is built on an
    // unexpected view hierarchy.
    if (!LOGIN_ACTIVITY_TAG.equals(view.getTag())) {
      throw new IllegalArgumentException("The tag for login_activity is invalid. Received: " + view.getTag());
    }
    return new LoginActivityBindingImpl(component, view);
  }

  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    return null;
  }

  public int getLayoutId(String tag) {
    // 0 means the tag belongs to no layout known here.
    return LOGIN_ACTIVITY_TAG.equals(tag) ? R.layout.login_activity : 0;
  }

  public String convertBrIdToString(int localId) {
    return localId == 0 ? "_all" : null;
  }
}
