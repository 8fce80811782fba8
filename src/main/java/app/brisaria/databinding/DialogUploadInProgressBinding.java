/*
 * Declares the upload-in-progress dialog's views as public final fields, together with a bindable
 * cancel listener whose setter the concrete binding implements. Each inflate overload without a
 * component passes DataBindingUtil's default component on to the deprecated overload with the same
 * other parameters, and that overload calls inflateInternal with the dialog_upload_in_progress
 * layout id. bind casts the library's bind result for that same layout.
 */
package app.brisaria.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.brisaria.R;
import app.brisaria.android.upload.SequencesViewModel;

/**
 * Each view field is assigned once in the constructor from the views the concrete binding located.
 */
public abstract class DialogUploadInProgressBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout uploadInProgress;

  @NonNull
  public final TextView uploadStartDescription;

  @NonNull
  public final TextView uploadStartTitle;

  @NonNull
  public final RelativeLayout uploadingCancel;

  @NonNull
  public final TextView uploadingProgress;

  @Bindable
  protected SequencesViewModel.UploadCanceledListener mUploadCanceledListener;

  protected DialogUploadInProgressBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout uploadInProgress, TextView uploadStartDescription,
      TextView uploadStartTitle, RelativeLayout uploadingCancel, TextView uploadingProgress) {
    super(_bindingComponent, _root, _localFieldCount);
    this.uploadInProgress = uploadInProgress;
    this.uploadStartDescription = uploadStartDescription;
    this.uploadStartTitle = uploadStartTitle;
    this.uploadingCancel = uploadingCancel;
    this.uploadingProgress = uploadingProgress;
  }

  /**
   * The implementation stores the listener and raises a dirty bit. A null listener makes cancel
   * clicks do nothing.
   */
  public abstract void setUploadCanceledListener(@Nullable SequencesViewModel.UploadCanceledListener uploadCanceledListener);

  @Nullable
  public SequencesViewModel.UploadCanceledListener getUploadCanceledListener() {
    return mUploadCanceledListener;
  }

  @NonNull
  public static DialogUploadInProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot false the inflated root is returned without being added to root, and root
    // only supplies layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogUploadInProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<DialogUploadInProgressBinding>inflateInternal(inflater, R.layout.dialog_upload_in_progress, root, attachToRoot, component);
  }

  @NonNull
  public static DialogUploadInProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogUploadInProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent and attachToRoot false mean the root comes back detached, with no layout
    // parameters from a parent.
    return ViewDataBinding.<DialogUploadInProgressBinding>inflateInternal(inflater, R.layout.dialog_upload_in_progress, null, false, component);
  }

  public static DialogUploadInProgressBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DialogUploadInProgressBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the view having been inflated from dialog_upload_in_progress.
    return (DialogUploadInProgressBinding)bind(component, view, R.layout.dialog_upload_in_progress);
  }
}
