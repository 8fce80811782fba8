/*
 * Declares the photo review layout's delete button, count label and pager as public final fields,
 * along with a bindable DeleteImageListener whose setter the concrete binding supplies. The
 * inflate overloads without a component use DataBindingUtil's default component and end in
 * inflateInternal with the fragment_photo_review layout. bind casts the library's bind result for
 * the same layout.
 */
package app.brisaria.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import app.brisaria.R;
import app.brisaria.android.upload.DeleteImageListener;

public abstract class FragmentPhotoReviewBinding extends ViewDataBinding {
  @NonNull
  public final ImageView deleteFab;

  @NonNull
  public final TextView photoReviewCount;

  @NonNull
  public final ViewPager photoReviewPager;

  /**
   * The field is protected so the concrete binding can read it when the delete button is clicked.
   */
  @Bindable
  protected DeleteImageListener mDeleteImageListener;

  protected FragmentPhotoReviewBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView deleteFab, TextView photoReviewCount, ViewPager photoReviewPager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.deleteFab = deleteFab;
    this.photoReviewCount = photoReviewCount;
    this.photoReviewPager = photoReviewPager;
  }

  /**
   * The implementation stores the value and raises a dirty bit. A null listener makes delete
   * clicks do nothing.
   */
  public abstract void setDeleteImageListener(@Nullable DeleteImageListener deleteImageListener);

  @Nullable
  public DeleteImageListener getDeleteImageListener() {
    return mDeleteImageListener;
  }

  @NonNull
  public static FragmentPhotoReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentPhotoReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // attachToRoot decides whether the inflated view is added to root, and the binding for that
    // view is returned either way.
    return ViewDataBinding.<FragmentPhotoReviewBinding>inflateInternal(inflater, R.layout.fragment_photo_review, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentPhotoReviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentPhotoReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is given, so the returned root is attached to nothing.
    return ViewDataBinding.<FragmentPhotoReviewBinding>inflateInternal(inflater, R.layout.fragment_photo_review, null, false, component);
  }

  public static FragmentPhotoReviewBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentPhotoReviewBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the view having come from fragment_photo_review.
    return (FragmentPhotoReviewBinding)bind(component, view, R.layout.fragment_photo_review);
  }
}
