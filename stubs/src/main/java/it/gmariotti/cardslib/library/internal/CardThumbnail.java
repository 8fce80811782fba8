// Stand-in for the cards library (it.gmariotti.cardslib), which no Maven registry serves: written
// from this app's calls. A thumbnail fills the image view it is given in setupInnerViewElements.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class CardThumbnail {

    private final Context context;

    public CardThumbnail(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setupInnerViewElements(ViewGroup parent, View imageView) {
    }
}
