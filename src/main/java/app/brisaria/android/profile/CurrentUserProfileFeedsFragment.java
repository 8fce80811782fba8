/*
 * Shows a user's profile and a feed as two pages of a ViewPager, kept in step with a TabLayout. If
 * no username or user key was set, onCreateView takes the signed-in account's values, registers
 * with the ProfileManager for that user and binds the views. Each onResume builds a fresh pager
 * adapter and adds both listeners, and onPause removes them. Tabs and page swipes therefore drive
 * each other only while the fragment is resumed.
 */
package app.brisaria.android.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import app.brisaria.R;
import app.brisaria.android.account.BrisariaAccountManager;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.tabs.NavBarFragments;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;

/**
 * Shows the current user's profile and feed in tabs
 */
public class CurrentUserProfileFeedsFragment extends UserProfileFragment implements TabLayout.OnTabSelectedListener {


	@BindView(R.id.tab)
	TabLayout tabLayout;
	@BindView(R.id.tabContentViewPager)
	ViewPager tabViewPager;
	private final String TAG = CurrentUserProfileFeedsFragment.class.getCanonicalName();
	/**
	 * Replaced by a new adapter on every resume.
	 */
	ProfileFeedsPagerAdapter pageAdapter;

	@Override
	public void onButtonPressed(View view) {
		BrisariaLogger.d(TAG, "onButtonPressed()");
	}

	@Override
	public String getTitle() {
		return NavBarFragments.PROFILE.getTitle();
	}

	@Override
	public String getAppBarTag() {
		return NavBarFragments.PROFILE.getTitle();
	}

	public CurrentUserProfileFeedsFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (username == null) {
			username = BrisariaAccountManager.getInstance().getUsername(getMainActivity());
		}
		if (userKey == null) {
			userKey = BrisariaAccountManager.getInstance().getUserUUID(getMainActivity());
		}
		View v = inflater.inflate(R.layout.profile_tab_fragment, container, false);
		ButterKnife.bind(this, v);
		ProfileManager.getInstance(username, userKey).addProfileListener(this);
		checkLoadedData();
		return v;
	}

	@Override
	public void setupViews() {
		// The child fragment manager makes the profile and feed pages children of this fragment
		// rather than of the activity.
		pageAdapter = new ProfileFeedsPagerAdapter(getChildFragmentManager(), username, userKey);
		tabViewPager.setAdapter(pageAdapter);
		tabViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// A swipe selects the tab at the same index, because tab positions match page
				// indexes.
				tabLayout.getTabAt(position).select();
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		tabViewPager.setCurrentItem(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		tabLayout.addOnTabSelectedListener(this);
		// Runs on every resume, so each cycle gets a new adapter and a single page listener.
		setupViews();
	}

	@Override
	public void onPause() {
		super.onPause();
		tabLayout.removeOnTabSelectedListener(this);
		// Removes the page listener that setupViews added, so repeated resumes don't pile up
		// listeners.
		tabViewPager.clearOnPageChangeListeners();
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		// Tab-to-page half of the two-way sync, by matching index.
		tabViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {

	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {

	}
}
