/*
 * Declares the data-binding contract for the card_upload_sequence_item layout: one image view plus
 * two bindable variables, a sequence image file and an image click listener. The getters read the
 * protected fields directly. The setters are abstract so the concrete binding can mark fields
 * dirty and schedule a rebind. The static inflate and bind factories go through ViewDataBinding,
 * either with the default binding component or with one passed in.
 */
package app.brisaria.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.brisaria.R;
import app.brisaria.android.upload.ImageClickListener;

import java.io.File;

public abstract class CardUploadSequenceItemBinding extends ViewDataBinding {

  /**
   * The layout's image view, handed in by the concrete class's constructor and fixed from then on.
   */
  public final ImageView cardImage;

  /**
   * Written only through the abstract setter; while it is null, clicks on the card do nothing in
   * the implementing binding.
   */
  @Nullable
  @Bindable
  protected ImageClickListener mImageClickListener;

  @Nullable
  @Bindable
  protected File mSequenceImage;

  protected CardUploadSequenceItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView cardImage) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cardImage = cardImage;
  }

  @Nullable
  public File getSequenceImage() {
    return mSequenceImage;
  }

  public abstract void setSequenceImage(@Nullable File sequenceImage);

  @Nullable
  public ImageClickListener getImageClickListener() {
    return mImageClickListener;
  }

  public abstract void setImageClickListener(@Nullable ImageClickListener imageClickListener);

  @NonNull
  public static CardUploadSequenceItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // As with LayoutInflater, attachToRoot true adds the inflated view to root, and root may be
    // null only when attachToRoot is false.
    return CardUploadSequenceItemBinding.inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static CardUploadSequenceItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<CardUploadSequenceItemBinding>inflateInternal(inflater, R.layout.card_upload_sequence_item, root, attachToRoot, component);
  }

  @NonNull
  public static CardUploadSequenceItemBinding inflate(@NonNull LayoutInflater inflater) {
    return CardUploadSequenceItemBinding.inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static CardUploadSequenceItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<CardUploadSequenceItemBinding>inflateInternal(inflater, R.layout.card_upload_sequence_item, null, false, component);
  }

  @NonNull
  public static CardUploadSequenceItemBinding bind(@NonNull View view) {
    return CardUploadSequenceItemBinding.bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static CardUploadSequenceItemBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only if the view was inflated from card_upload_sequence_item.
    return (CardUploadSequenceItemBinding)bind(component, view, R.layout.card_upload_sequence_item);
  }
}
