/*
 * Fills the view holder's five public view fields by resource id with Butterknife's required-view
 * lookup, which throws when a view is missing or has another type. ButterKnife.bind in the
 * holder's constructor finds this class by its name suffix. unbind clears the fields and the
 * stored target.
 */
package app.brisaria.android.ui;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import app.brisaria.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

public class SelectableOrganizationViewHolder_ViewBinding implements Unbinder {
  private SelectableOrganizationViewHolder target;

  public SelectableOrganizationViewHolder_ViewBinding(SelectableOrganizationViewHolder target,
      View source) {
    // The target is kept only so that unbind can clear its fields.
    this.target = target;

    target.orgAvatarIv = Utils.findRequiredViewAsType(source, R.id.org_avatar, "field 'orgAvatarIv'", CircleImageView.class);
    target.orgNameTv = Utils.findRequiredViewAsType(source, R.id.org_name, "field 'orgNameTv'", TextView.class);
    target.orgPrivateIv = Utils.findRequiredViewAsType(source, R.id.org_private, "field 'orgPrivateIv'", ImageView.class);
    target.orgTypeTv = Utils.findRequiredViewAsType(source, R.id.org_type, "field 'orgTypeTv'", TextView.class);
    target.checkedTv = Utils.findRequiredViewAsType(source, R.id.org_selected, "field 'checkedTv'", CheckedTextView.class);
  }

  @Override
  public void unbind() {
    SelectableOrganizationViewHolder target = this.target;
    // A second unbind throws, because the first one cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.orgAvatarIv = null;
    target.orgNameTv = null;
    target.orgPrivateIv = null;
    target.orgTypeTv = null;
    target.checkedTv = null;
  }
}
