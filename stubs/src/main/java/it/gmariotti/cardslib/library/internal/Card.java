// Stand-in for the cards library (it.gmariotti.cardslib), which no Maven registry serves: written
// from this app's calls. A card is the model behind one CardViewNative: its inner layout, its click
// listeners and its swipe/undo listeners.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public class Card {

    protected static String TAG = "Card";

    /** Area 0 of addPartialOnClickListener is the whole card; this stand-in has no smaller areas. */
    private static final int WHOLE_CARD = 0;

    private final Context context;
    private final int innerLayout;
    private String id;
    private boolean swipeable;
    private OnCardClickListener onClickListener;
    private final Map<Integer, OnCardClickListener> partialListeners = new HashMap<>();
    private OnSwipeListener onSwipeListener;
    private OnUndoSwipeListListener onUndoSwipeListListener;
    private OnUndoHideSwipeListListener onUndoHideSwipeListListener;

    public Card(Context context, int innerLayout) {
        this.context = context;
        this.innerLayout = innerLayout;
    }

    public Context getContext() {
        return context;
    }

    /** Builds the card's content for CardViewNative: the inner layout, inflated into parent. */
    public View createInnerView(ViewGroup parent) {
        return innerLayout == 0 ? null : LayoutInflater.from(parent.getContext()).inflate(innerLayout, parent, false);
    }

    /** Fills the inner view; parent is the CardViewNative that holds it. */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }

    public void setOnClickListener(OnCardClickListener listener) {
        onClickListener = listener;
    }

    public void addPartialOnClickListener(int area, OnCardClickListener listener) {
        partialListeners.put(area, listener);
    }

    public boolean isClickable() {
        return onClickListener != null || partialListeners.get(WHOLE_CARD) != null;
    }

    /** Called by CardViewNative when the card is clicked. */
    public void performClick(View view) {
        if (onClickListener != null) {
            onClickListener.onClick(this, view);
        }
        OnCardClickListener whole = partialListeners.get(WHOLE_CARD);
        if (whole != null) {
            whole.onClick(this, view);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isSwipeable() {
        return swipeable;
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        onSwipeListener = listener;
    }

    public void setOnUndoSwipeListListener(OnUndoSwipeListListener listener) {
        onUndoSwipeListListener = listener;
    }

    public void setOnUndoHideSwipeListListener(OnUndoHideSwipeListListener listener) {
        onUndoHideSwipeListListener = listener;
    }

    void swiped() {
        if (onSwipeListener != null) {
            onSwipeListener.onSwipe(this);
        }
    }

    void undone() {
        if (onUndoSwipeListListener != null) {
            onUndoSwipeListListener.onUndoSwipe(this);
        }
    }

    void undoHidden() {
        if (onUndoHideSwipeListListener != null) {
            onUndoHideSwipeListListener.onUndoHideSwipe(this);
        }
    }

    public interface OnCardClickListener {
        void onClick(Card card, View view);
    }

    public interface OnSwipeListener {
        void onSwipe(Card card);
    }

    public interface OnUndoSwipeListListener {
        void onUndoSwipe(Card card);
    }

    public interface OnUndoHideSwipeListListener {
        void onUndoHideSwipe(Card card);
    }
}
