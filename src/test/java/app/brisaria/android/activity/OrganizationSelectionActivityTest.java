/*
 * Checks the organization chooser against the account fixture's backend. After a fetch stores two
 * organizations, the list shows the personal account first and the organizations after it, and
 * tapping one closes the screen and stores it as active. The test waits for the stored list before
 * building the activity, so the fetch has finished first.
 */
package app.brisaria.android.activity;

import static app.brisaria.android.activity.AccountFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.brisaria.R;
import app.brisaria.android.model.Organization;
import app.brisaria.android.profile.FetchOrgsTask;
import app.brisaria.android.ui.SelectableOrganizationViewHolder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrganizationSelectionActivityTest {

    @Test
    public void listsTheAccountAndItsOrganizationsAndStoresTheChoice() throws Exception {
        AccountFixture.reset();
        Application app = RuntimeEnvironment.getApplication();
        // An address of the City Planning Office's domain makes the user one of its members.
        String[] user = AccountFixture.signedIn(app, AccountFixture.newName() + "@cityplanning.example");
        // The organizations refresh the main screen runs at its start.
        new FetchOrgsTask().execute(app);
        // It has a public and a private repository: one row each.
        waitFor(() -> Utils.getUserOrganizations(app).size() == 2);

        // As Settings > Organizations and the camera's organization button open it.
        OrganizationSelectionActivity activity = Robolectric.buildActivity(OrganizationSelectionActivity.class).setup().get();
        // Lets the list lay out its rows, so view holders exist for positions 0 and 2.
        ShadowLooper.idleMainLooper();
        AccountFixture.png(activity, "org_selection");
        RecyclerView list = activity.findViewById(R.id.org_selection_list);
        // Three rows: the personal account plus the two organizations.
        assertEquals(3, list.getAdapter().getItemCount());
        SelectableOrganizationViewHolder personal = (SelectableOrganizationViewHolder) list.findViewHolderForAdapterPosition(0);
        SelectableOrganizationViewHolder office = (SelectableOrganizationViewHolder) list.findViewHolderForAdapterPosition(2);
        assertEquals(user[0], personal.orgNameTv.getText().toString());
        assertEquals("Personal account", personal.orgTypeTv.getText().toString());
        // The personal account is the checked row before any choice.
        assertTrue(personal.checkedTv.isChecked());
        assertEquals("City Planning Office", office.orgNameTv.getText().toString());
        // Position 2 is the private organization, marked by its visible private icon.
        assertEquals(View.VISIBLE, office.orgPrivateIv.getVisibility());

        // The tap both closes the chooser and saves the choice, which is read back through Utils.
        office.itemView.performClick();
        assertTrue(activity.isFinishing());
        Organization active = Utils.getActiveOrganization(app);
        assertEquals("org-cityplanning", active.getKey());
        assertTrue(active.isPrivate_repository());
    }
}
