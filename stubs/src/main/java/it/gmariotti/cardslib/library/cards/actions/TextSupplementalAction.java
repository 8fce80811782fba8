// Stand-in for the cards library (it.gmariotti.cardslib), which no Maven registry serves: written
// from this app's calls. An action whose view is a text (for example a link) in the actions layout.
package it.gmariotti.cardslib.library.cards.actions;

import android.content.Context;

public class TextSupplementalAction extends BaseSupplementalAction {

    public TextSupplementalAction(Context context, int actionId) {
        super(context, actionId);
    }
}
