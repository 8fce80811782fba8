// Stand-in for the cards library (it.gmariotti.cardslib), which no Maven registry serves: written
// from this app's calls. An action is a view (by id) in a card's supplemental-actions layout whose
// click reaches the action's listener.
package it.gmariotti.cardslib.library.cards.actions;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.internal.Card;

public abstract class BaseSupplementalAction {

    protected final Context context;
    protected final int actionId;
    private OnActionClickListener onActionClickListener;

    public BaseSupplementalAction(Context context, int actionId) {
        this.context = context;
        this.actionId = actionId;
    }

    public BaseSupplementalAction setOnActionClickListener(OnActionClickListener listener) {
        onActionClickListener = listener;
        return this;
    }

    /** Wires the action's view inside actionsView to the listener. */
    public void bind(final Card card, View actionsView) {
        View view = actionsView.findViewById(actionId);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onActionClickListener != null) {
                        onActionClickListener.onClick(card, v);
                    }
                }
            });
        }
    }

    public interface OnActionClickListener {
        void onClick(Card card, View view);
    }
}
