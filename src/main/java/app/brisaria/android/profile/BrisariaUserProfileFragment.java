package app.brisaria.android.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.brisaria.R;
import app.brisaria.android.account.BrisariaAccountManager;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.tabs.NavBarFragments;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * Shows the Brisaria profile of a user
 */
public class BrisariaUserProfileFragment extends UserProfileFragment {
	private final String TAG = BrisariaUserProfileFragment.class.getCanonicalName();

	@BindView(R.id.uploads_fragment_layout)
	LinearLayout uploads_fragment_layout;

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

	public BrisariaUserProfileFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Caller-supplied identity wins. A field still null falls back to the signed-in account.
		if (username == null) {
			username = BrisariaAccountManager.getInstance().getUsername(getMainActivity());
		}
		if (userKey == null) {
			userKey = BrisariaAccountManager.getInstance().getUserUUID(getMainActivity());
		}
		View view = inflater.inflate(R.layout.brisaria_profile_fragment, container, false);
		ButterKnife.bind(this, view);
		ProfileManager.getInstance(username, userKey).addProfileListener(this);
		// Must follow bind. The commit is asynchronous, so the transaction runs after this view is
		// returned and attached.
		setupViews();
		checkLoadedData();
		return view;
	}


	@Override
	public void setupViews() {
		// A new ProfileFragment is created on each call. It replaces any one already in the
		// container.
		ProfileFragment frag = new ProfileFragment();
		frag.setUserKey(userKey);
		frag.setUsername(username);
		// Uses the child fragment manager. The added fragment belongs to this fragment rather
		// than to the activity.
		getChildFragmentManager()
				.beginTransaction()
				.replace(R.id.uploads_fragment_layout, frag,null)
				.commit();
	}
}
