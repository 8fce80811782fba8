/*
 * Declares the data-binding contract for the card_upload_sequences_item layout, whose card shows a
 * sequence with date, description, image, upload status texts, compass, lock, and organization
 * avatar and name. It exposes these eleven views as final fields set once in the constructor, plus
 * two bindable variables: the MAPSequence shown and the listener for clicks on it. The getters
 * read the fields directly; the setters are abstract so a concrete binding can flag changes and
 * rebind. The static factories inflate or bind the layout through ViewDataBinding, with the
 * default binding component or one passed in.
 */
package app.brisaria.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.brisaria.R;
import app.brisaria.android.upload.SequenceClickListener;

import com.brisaria.sdk.sequences.MAPSequence;

import de.hdodenhof.circleimageview.CircleImageView;

public abstract class CardUploadSequencesItemBinding extends ViewDataBinding {

  public final TextView cardDate;

  public final TextView cardDescription;

  public final ImageView cardImage;

  public final TextView cardUploadSkippedStatus;

  public final TextView cardUploadStatus;

  public final ImageView compassView;

  public final ImageView lockImage;

  public final CircleImageView orgImage;

  public final LinearLayout orgLayout;

  public final TextView orgName;

  public final FrameLayout sequenceFotoLayout;

  /**
   * The sequence currently bound; null until the concrete setter stores one.
   */
  @Nullable
  @Bindable
  protected MAPSequence mSequence;

  @Nullable
  @Bindable
  protected SequenceClickListener mSequenceClickListener;

  /**
   * Views arrive already located in the inflated layout, in the parameter order shown;
   * _localFieldCount goes to the base class for its observable-field tracking.
   */
  protected CardUploadSequencesItemBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView cardDate, TextView cardDescription, ImageView cardImage,
      TextView cardUploadSkippedStatus, TextView cardUploadStatus, ImageView compassView,
      ImageView lockImage, CircleImageView orgImage, LinearLayout orgLayout, TextView orgName,
      FrameLayout sequenceFotoLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cardDate = cardDate;
    this.cardDescription = cardDescription;
    this.cardImage = cardImage;
    this.cardUploadSkippedStatus = cardUploadSkippedStatus;
    this.cardUploadStatus = cardUploadStatus;
    this.compassView = compassView;
    this.lockImage = lockImage;
    this.orgImage = orgImage;
    this.orgLayout = orgLayout;
    this.orgName = orgName;
    this.sequenceFotoLayout = sequenceFotoLayout;
  }

  @Nullable
  public MAPSequence getSequence() {
    return mSequence;
  }

  /**
   * Abstract so the implementing class can mark this variable dirty and request a rebind after
   * storing it.
   */
  public abstract void setSequence(@Nullable MAPSequence sequence);

  @Nullable
  public SequenceClickListener getSequenceClickListener() {
    return mSequenceClickListener;
  }

  public abstract void setSequenceClickListener(
      @Nullable SequenceClickListener sequenceClickListener);

  @NonNull
  public static CardUploadSequencesItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses whatever default component DataBindingUtil currently holds, which may be null.
    return CardUploadSequencesItemBinding.inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static CardUploadSequencesItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout by resource id and returns the binding created for it;
    // root and attachToRoot act as in LayoutInflater.inflate.
    return ViewDataBinding.<CardUploadSequencesItemBinding>inflateInternal(inflater, R.layout.card_upload_sequences_item, root, attachToRoot, component);
  }

  @NonNull
  public static CardUploadSequencesItemBinding inflate(@NonNull LayoutInflater inflater) {
    return CardUploadSequencesItemBinding.inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static CardUploadSequencesItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Null parent and false: the view is created detached, so layout parameters that would come
    // from a parent are not applied.
    return ViewDataBinding.<CardUploadSequencesItemBinding>inflateInternal(inflater, R.layout.card_upload_sequences_item, null, false, component);
  }

  @NonNull
  public static CardUploadSequencesItemBinding bind(@NonNull View view) {
    return CardUploadSequencesItemBinding.bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static CardUploadSequencesItemBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds to an already inflated view; the cast holds only if that view came from
    // card_upload_sequences_item.
    return (CardUploadSequencesItemBinding)bind(component, view, R.layout.card_upload_sequences_item);
  }
}
