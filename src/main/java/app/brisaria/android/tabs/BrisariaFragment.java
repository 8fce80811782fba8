/*
 * Tab fragment contract: underlying Fragment, back handling, button presses and orientation.
 */
package app.brisaria.android.tabs;

import android.view.View;

import androidx.fragment.app.Fragment;

public interface BrisariaFragment extends AppBarFragment {
    Fragment getFragment();
    boolean onBackPressed();
    void onButtonPressed(View clickedView);
    int getScreenOrientation();
}
