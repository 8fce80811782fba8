/*
 * Binder for CardView. The constructor finds the required upload_start_description view in the
 * source view and assigns it to the holder's field. unbind clears that field again.
 */
package app.brisaria.android.cards;

import android.view.View;
import android.widget.TextView;

import app.brisaria.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class CardView_ViewBinding implements Unbinder {
  private CardView target;

  public CardView_ViewBinding(CardView target, View source) {
    this.target = target;

    target.upload_description = Utils.findRequiredViewAsType(source, R.id.upload_start_description, "field 'upload_description'", TextView.class);
  }

  @Override
  public void unbind() {
    CardView target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.upload_description = null;
  }
}
