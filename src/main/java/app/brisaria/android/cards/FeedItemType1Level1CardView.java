/*
 * CardView subtype that adds nothing to the base holder's behaviour.
 */
package app.brisaria.android.cards;

import android.view.View;

public class FeedItemType1Level1CardView extends CardView {


    public FeedItemType1Level1CardView(View card, View.OnClickListener listener) {
        super(card, listener);
    }
}
