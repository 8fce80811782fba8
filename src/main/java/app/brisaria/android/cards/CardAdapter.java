/*
 * RecyclerView adapter that shows a list of CardItem objects in cards inflated from a single
 * layout id; a subclass fills each card through setCardToView. Each holder created here is
 * recorded in a view-to-holder map, and the adapter is the click listener on every card. onClick
 * therefore looks up the clicked view's holder and passes its current item to the
 * CardClickListener. addCard, removeCard, clearList and setList change the list without notifying
 * RecyclerView, so callers must do that themselves.
 */
package app.brisaria.android.cards;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.brisaria.android.activity.BrisariaLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class CardAdapter extends RecyclerView.Adapter<CardView> implements View.OnClickListener {

    private static final String TAG = CardAdapter.class.getCanonicalName();

    protected final Activity context;

    protected ArrayList<CardItem> list = new ArrayList<>();

    /**
     * Filled by createCardView and never pruned, so it keeps every card view this adapter has
     * created.
     */
    private HashMap<View, CardView> viewToCard = new HashMap<>();

    private final CardClickListener clickListener;

    private final int cardLayoutId;

    public CardAdapter(Activity context, int cardLayoutId, CardClickListener clickListener) {
        super();
        if (context == null || clickListener == null) {
            throw new IllegalArgumentException("Parameter is null " + context + ", " + clickListener);
        }
        this.context = context;
        this.clickListener = clickListener;
        this.cardLayoutId = cardLayoutId;
    }

    @Override
    public void onClick(View v) {
        // The holder's item is the one bound last, so a recycled view reports the item it shows
        // now.
        CardItem item = viewToCard.get(v).getItem();
        BrisariaLogger.d(TAG, "onClick() " + item);
        clickListener.onItemClicked(item);
    }

    public enum Cards {
        PICTURE, TEXT
    }

    @Override
    public CardView onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored; every card uses cardLayoutId.
        return createCardView(parent, cardLayoutId);
    }

    protected CardView createCardView(ViewGroup parent, int cardLayoutId) {
        View card =
                LayoutInflater.from(parent.getContext()).inflate(cardLayoutId, parent, false);
        // Passing this makes the adapter the card's click listener.
        CardView cardView = new CardView(card, this);
        putCard(card, cardView);
        return cardView;
    }

    public void putCard(View parent, CardView cardView) {
        this.viewToCard.put(parent, cardView);
    }

    @Override
    public void onBindViewHolder(CardView holder, int position) {
        BrisariaLogger.d(TAG, "onBindViewHolder() " + position);
        // The item is stored first because setCardToView reads it back from the holder.
        holder.setItem(list.get(position));
        setCardToView(holder);
    }

    private void setCardToView(CardView holder) {
        setCardToView(holder.getItem(), holder.getView());
    }

    protected abstract void setCardToView(CardItem item, View card);

    @Override
    public int getItemCount() {
        // setList can install null, so the count falls back to 0.
        return list == null ? 0 : list.size();
    }

    public void clearList() {
        list.clear();
    }

    public void addCard(CardItem s) {
        list.add(s);
    }

    public void removeCard(CardItem s) {
        list.remove(s);
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public List<?> getList() {
        return list;
    }

    public void setList(ArrayList<CardItem> list) {
        this.list = list;
    }

    public CardView getCard(View v) {
        return viewToCard.get(v);
    }
}
