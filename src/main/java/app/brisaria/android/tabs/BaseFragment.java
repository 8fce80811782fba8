/*
 * Default base for tab fragments: it returns itself as the Fragment, keeps portrait orientation,
 * declines back presses by returning false and leaves visibility adjustment empty.
 */
package app.brisaria.android.tabs;

import android.content.pm.ActivityInfo;

import androidx.fragment.app.Fragment;

import app.brisaria.android.activity.TabbedMainActivity;

public abstract class BaseFragment extends Fragment implements BrisariaFragment {

    private TabbedMainActivity mainActivity;

    public BaseFragment() {
        mainActivity = (TabbedMainActivity) getActivity();
    }

    public void setMainActivity(TabbedMainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Resolves the activity lazily on the first call after attach and caches it; an activity set
     * through setMainActivity is kept.
     */
    public TabbedMainActivity getMainActivity() {
        if (mainActivity == null) {
            mainActivity = (TabbedMainActivity) getActivity();
        }
        return mainActivity;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public int getScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void adjustComponentVisibility() {
        // Do nothing, only if overridden
    }
}
