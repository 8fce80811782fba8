/*
 * Binds the tab strip and the page container of CurrentUserProfileFeedsFragment after the parent
 * binding class has bound its own views. Both views are required. unbind clears them and then
 * defers to the parent.
 */
package app.brisaria.android.profile;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.brisaria.R;

import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

public class CurrentUserProfileFeedsFragment_ViewBinding extends UserProfileFragment_ViewBinding {
  private CurrentUserProfileFeedsFragment target;

  public CurrentUserProfileFeedsFragment_ViewBinding(CurrentUserProfileFeedsFragment target,
      View source) {
    super(target, source);

    this.target = target;

    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab, "field 'tabLayout'", TabLayout.class);
    target.tabViewPager = Utils.findRequiredViewAsType(source, R.id.tabContentViewPager, "field 'tabViewPager'", ViewPager.class);
  }

  @Override
  public void unbind() {
    CurrentUserProfileFeedsFragment target = this.target;
    // Calling unbind twice throws, because the first call nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tabLayout = null;
    target.tabViewPager = null;

    super.unbind();
  }
}
