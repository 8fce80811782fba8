/*
 * Supplies two fixed pages to a ViewPager: first a ProfileFragment for the given username and key,
 * then a HomeFragment. Both pages are created once in the constructor and returned by index.
 */
package app.brisaria.android.profile;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.brisaria.android.feed.HomeFragment;

import java.util.ArrayList;

public class ProfileFeedsPagerAdapter extends FragmentPagerAdapter {
	private ArrayList<Fragment> fragments;

	public ProfileFeedsPagerAdapter(FragmentManager fragmentManager, String username, String userKey) {
		// With this behavior only the visible page reaches the resumed state.
		super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		if (fragments == null) {
			fragments = new ArrayList<>();
		}
		if (fragments != null) {
			ProfileFragment frag = new ProfileFragment();
			frag.setUserKey(userKey);
			frag.setUsername(username);
			fragments.add(frag);
			HomeFragment home = new HomeFragment();
			fragments.add(home);
		}
	}

	@Override
	public Fragment getItem(int position) {
		// Positions outside 0 to 1 throw IndexOutOfBoundsException.
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
