/*
 * A RecyclerView adapter that lists organizations with one checked row at a time. The constructor
 * copies each organization into a new unselected SelectableOrganization. Binding fills a row and
 * also checks the organization matching the active one saved in the default SharedPreferences. A
 * row click goes from the view holder to onItemSelected, which clears every other selection,
 * refreshes all rows and passes the item on to the outer listener.
 */
package app.brisaria.android.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.brisaria.R;
import app.brisaria.android.account.BrisariaAccountManager;
import app.brisaria.android.activity.Utils;
import app.brisaria.android.model.Organization;
import app.brisaria.android.model.SelectableOrganization;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class SelectableAdapter extends RecyclerView.Adapter<SelectableOrganizationViewHolder> implements SelectableOrganizationViewHolder.OnItemSelectedListener {

    /**
     * Receives the clicked item after this adapter has updated the selection flags.
     */
    SelectableOrganizationViewHolder.OnItemSelectedListener organizationSelectedListener;
    /**
     * The adapter's own list of wrappers, separate from the list passed in.
     */
    private final List<SelectableOrganization> mOrganizationsValues;

    public SelectableAdapter(SelectableOrganizationViewHolder.OnItemSelectedListener listener,
                             List<SelectableOrganization> organizations) {
        organizationSelectedListener = listener;
        mOrganizationsValues = new ArrayList<>();

        for (Organization organization : organizations) {
            // Each entry starts unselected, whatever its selected flag was in the input.
            mOrganizationsValues.add(new SelectableOrganization(organization, false));
        }
    }

    @Override
    public SelectableOrganizationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.selectable_organization_item, parent, false);
        // Passes this adapter as the holder's listener, so row clicks come back to onItemSelected.
        return new SelectableOrganizationViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(final SelectableOrganizationViewHolder holder, int position) {

        Context context = holder.checkedTv.getContext();
        // The preferences are read again for every bind.
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // With no stored preference, the active organization is "Brisaria" and not private.
        String organiationId = mSharedPreferences.getString("pref_key_active_organization_id", "Brisaria");
        // The key and the private flag together identify the active organization.
        Boolean organiationIsPrivate = mSharedPreferences.getBoolean("pref_key_active_organization_type", false);

        // Binds nothing for a position past the end of the list.
        if (position < mOrganizationsValues.size()) {

            String orgAvatar;
            String orgName;
            SelectableOrganization item = mOrganizationsValues.get(position);

            // The public Brisaria entry shows the signed-in user's own name and avatar with the
            // personal account label.
            if (Organization.PublicBrisaria.getKey().equalsIgnoreCase(item.getKey())) {
                orgName = BrisariaAccountManager.getInstance().getUsername(context);
                orgAvatar = Utils.getAvatarUrlForUserKey(BrisariaAccountManager.getInstance().getUserUUID(context));
                String personalAccountLabel = holder.orgTypeTv.getContext().getString(R.string.personal_account);
                holder.orgTypeTv.setText(personalAccountLabel);

            } else {
                orgAvatar = item.getAvatar();
                orgName = item.getName();
            }


            // INVISIBLE rather than GONE keeps the lock icon's space, so row layouts stay aligned.
            if (item.isPrivate_repository()) {
                holder.orgPrivateIv.setVisibility(View.VISIBLE);
            } else {

                holder.orgPrivateIv.setVisibility(View.INVISIBLE);
            }

            //Check if need be
            holder.mSelectableOrganization = item;
            // setChecked also writes the flag back into the item, so the holder's view and the
            // model agree.
            holder.setChecked(holder.mSelectableOrganization.isSelected());

            holder.orgNameTv.setText(orgName);

            // The saved active organization is checked when its key matches ignoring case and its
            // private flag is equal. This also sets its selected flag, so getSelectedItems
            // includes it even when no row was clicked. Example: saved "brisaria" with private
            // false matches an item keyed "Brisaria" that is public.
            if (organiationId != null && holder.mSelectableOrganization.getKey().equalsIgnoreCase(organiationId) &&
                    organiationIsPrivate == holder.mSelectableOrganization.isPrivate_repository()) {
                holder.setChecked(true);
            }


            Context avatarContext = holder.orgAvatarIv.getContext();
            // Glide loads the avatar only when a URL is present; otherwise the image view is left
            // as it is.
            if (orgAvatar != null) {

                Glide.with(avatarContext).load(Uri.parse(orgAvatar)).into(holder.orgAvatarIv);

            }

        }
    }

    @Override
    public int getItemCount() {
        return mOrganizationsValues.size();
    }

    /**
     * Iterates through list and returns all selected organizations
     */
    public List<Organization> getSelectedItems() {
        // The returned entries are the SelectableOrganization wrappers themselves, typed as
        // Organization.
        List<Organization> selectedItems = new ArrayList<>();
        for (SelectableOrganization item : mOrganizationsValues) {
            if (item.isSelected()) {
                selectedItems.add(item);
            }
        }
        return selectedItems;
    }

    @Override
    public void onItemSelected(SelectableOrganization item) {

        // The clicked item arrives already selected by the holder. Every other selected entry is
        // cleared by equals, and the matching entry is set selected again.
        for (SelectableOrganization organizaitonItem : mOrganizationsValues) {

            if (!organizaitonItem.equals(item) && organizaitonItem.isSelected()) {
                organizaitonItem.setSelected(false);
            } else if (organizaitonItem.equals(item) && item.isSelected()) {
                organizaitonItem.setSelected(true);
            }

        }

        // A full refresh, so rows that lost their selection drop their check marks.
        notifyDataSetChanged();
        // The outer listener hears of the click only after the flags are consistent.
        organizationSelectedListener.onItemSelected(item);
    }
}
