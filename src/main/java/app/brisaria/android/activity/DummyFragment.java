package app.brisaria.android.activity;

import android.support.v4.app.Fragment;

/**
 * An empty drawer section, shown by the old main screen while it hands over to the sign-in
 * screen.
 */
public class DummyFragment extends Fragment {
}
