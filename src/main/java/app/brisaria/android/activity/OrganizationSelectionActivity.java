/*
 * Shows a list of organizations to choose from, saves the chosen one as the active organization in
 * default shared preferences, then closes. The list is built once in onCreate, with the public
 * organization first and the user's organizations after it. The adapter hands taps back through
 * onItemSelected. An intent extra can lock the screen to landscape.
 */
package app.brisaria.android.activity;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.brisaria.R;
import app.brisaria.android.model.Organization;
import app.brisaria.android.model.SelectableOrganization;
import app.brisaria.android.ui.SelectableAdapter;
import app.brisaria.android.ui.SelectableOrganizationViewHolder;

import java.util.ArrayList;
import java.util.List;

public class OrganizationSelectionActivity extends AppCompatActivity implements SelectableOrganizationViewHolder.OnItemSelectedListener {
    public static final String KEY_OPEN_ORIENTATION_LANDSCAPE = "open_in_landscape";

    SelectableAdapter adapter;
    RecyclerView recyclerView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.org_selection_activity);

        // Defaults to false, so without the extra the orientation is left to the system.
        boolean openInLandscape = getIntent().getBooleanExtra(KEY_OPEN_ORIENTATION_LANDSCAPE, false);

        if (openInLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        // Find the RecyclerView in the layout
        recyclerView = findViewById(R.id.org_selection_list);

        // Set the LayoutManager
        recyclerView.setLayoutManager(layoutManager);

        List<SelectableOrganization> items = generateOrganizationsItems();

        adapter = new SelectableAdapter(this, items);

        recyclerView.setAdapter(adapter);

        // Add dividers between items
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(recyclerView.getContext(),
                        layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
    }

    public List<SelectableOrganization> generateOrganizationsItems() {
        List<SelectableOrganization> items = new ArrayList<>();

        List<Organization> organizations = Utils.getUserOrganizations(this);
        // The public entry comes first and is the only one created with true; with two user
        // organizations the list has three items, the public one at index 0.
        items.add(new SelectableOrganization(Organization.PublicBrisaria, true));

        for (int i = 0; i < organizations.size(); i++) {
            items.add(new SelectableOrganization(organizations.get(i), false));
        }

        return items;
    }

    @Override
    public void onItemSelected(SelectableOrganization selectedItem) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
        // Stores key, name and private flag under three separate preference keys, each applied by
        // its own editor; apply writes asynchronously, so finish does not wait for the disk.
        prefs.edit().putString("pref_key_active_organization_id",
                selectedItem.getKey()).apply();
        prefs.edit().putString("pref_key_active_organization_name",
                selectedItem.getName()).apply();
        prefs.edit().putBoolean("pref_key_active_organization_type",
                selectedItem.isPrivate_repository()).apply();
        this.finish();
    }
}
