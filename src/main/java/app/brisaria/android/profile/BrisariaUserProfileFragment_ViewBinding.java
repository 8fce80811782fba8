/*
 * Binds the uploads container of BrisariaUserProfileFragment on top of the parent binding class's
 * views. The constructor lets the parent bind first, then looks up the required LinearLayout;
 * unbind clears this field before deferring to the parent.
 */
package app.brisaria.android.profile;

import android.view.View;
import android.widget.LinearLayout;

import app.brisaria.R;

import butterknife.internal.Utils;

public class BrisariaUserProfileFragment_ViewBinding extends UserProfileFragment_ViewBinding {
  private BrisariaUserProfileFragment target;

  public BrisariaUserProfileFragment_ViewBinding(BrisariaUserProfileFragment target,
      View source) {
    super(target, source);

    this.target = target;

    target.uploads_fragment_layout = Utils.findRequiredViewAsType(source, R.id.uploads_fragment_layout, "field 'uploads_fragment_layout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    BrisariaUserProfileFragment target = this.target;
    // A second unbind throws, because the first one nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.uploads_fragment_layout = null;

    super.unbind();
  }
}
