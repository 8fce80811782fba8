/*
 * The view holder for one organization row: it holds the row's bound views and the model currently
 * bound to it. A click marks the row checked, which also writes the selected flag into that model,
 * and then passes the model to the listener, which is the adapter. setChecked shows or hides the
 * check mark to match.
 */
package app.brisaria.android.ui;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.brisaria.R;
import app.brisaria.android.model.SelectableOrganization;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.hdodenhof.circleimageview.CircleImageView;

public class SelectableOrganizationViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.org_avatar)
    public CircleImageView orgAvatarIv;
    @BindView(R.id.org_name)
    public TextView orgNameTv;
    @BindView(R.id.org_private)
    public ImageView orgPrivateIv;
    @BindView(R.id.org_type)
    public TextView orgTypeTv;
    @BindView(R.id.org_selected)
    public CheckedTextView checkedTv;


    /**
     * Set by the adapter in onBindViewHolder; null until the first bind.
     */
    SelectableOrganization mSelectableOrganization;
    OnItemSelectedListener itemSelectedListener;

    public SelectableOrganizationViewHolder(View view, OnItemSelectedListener listener) {
        super(view);
        // Fills the annotated view fields from this row's view.
        ButterKnife.bind(this, view);
        itemSelectedListener = listener;

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the row before notifying, so the item reaches the listener already
                // selected.
                setChecked(true);
                itemSelectedListener.onItemSelected(mSelectableOrganization);
            }
        });

    }

    /**
     * A hidden check mark stays INVISIBLE, keeping its space in the layout.
     */
    public void setChecked(boolean valIn) {
        if (valIn) {
            checkedTv.setVisibility(View.VISIBLE);
            checkedTv.setCheckMarkDrawable(R.drawable.ic_check);
        } else {
            checkedTv.setVisibility(View.INVISIBLE);
        }

        // Writes the flag through to the bound model when one is set.
        if (mSelectableOrganization != null) {
            mSelectableOrganization.setSelected(valIn);
        }

        checkedTv.setChecked(valIn);
    }

    public interface OnItemSelectedListener {

        void onItemSelected(SelectableOrganization item);
    }
}
