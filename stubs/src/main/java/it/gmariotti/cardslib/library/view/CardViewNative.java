// Stand-in for the cards library (it.gmariotti.cardslib), which no Maven registry serves: written
// from this app's calls. Shows one Card: its inner view, filled by setupInnerViewElements; a click
// reaches the card's click listeners.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import it.gmariotti.cardslib.library.internal.Card;

public class CardViewNative extends FrameLayout {

    private Card card;

    public CardViewNative(Context context) {
        super(context);
    }

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardViewNative(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(final Card card) {
        this.card = card;
        removeAllViews();
        View inner = card.createInnerView(this);
        if (inner != null) {
            addView(inner);
        }
        card.setupInnerViewElements(this, inner);
        // after setupInnerViewElements, which may set the listeners
        if (card.isClickable()) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    card.performClick(v);
                }
            });
        } else {
            setOnClickListener(null);
            setClickable(false);
        }
    }
}
