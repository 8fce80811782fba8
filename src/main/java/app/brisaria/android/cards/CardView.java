/*
 * RecyclerView holder for a single card. It keeps the card view and the item currently bound to
 * it, and exposes a description TextView field. Clicks anywhere on the card go to the listener
 * given at construction.
 */
package app.brisaria.android.cards;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.brisaria.R;
import app.brisaria.android.activity.BrisariaLogger;

import butterknife.BindView;
import butterknife.ButterKnife;

public class CardView extends RecyclerView.ViewHolder {

    private static final String TAG = CardView.class.getCanonicalName();
    private View card;
    private CardItem cardItem;

    public CardView(View card, View.OnClickListener listener) {
        super(card);
        ButterKnife.bind(card);
        this.card = card;
        // The whole card view is the click target, not a child view.
        card.setOnClickListener(listener);
    }

    @BindView(R.id.upload_start_description)
    public TextView upload_description;

    public View getView() {
        return card;
    }

    public CardItem getItem() {
        return cardItem;
    }

    public void setItem(CardItem item) {
        this.cardItem = item;
    }

    public void setDescription(String description) {
        // The view is looked up again on each call; a layout without card_description only causes
        // a log line.
        TextView descriptionView = (TextView) card.findViewById(R.id.card_description);
        if (null != descriptionView) {
            descriptionView.setText(description);
        } else {
            BrisariaLogger.d(TAG, "Could not find card description TextView");
        }
    }
}
