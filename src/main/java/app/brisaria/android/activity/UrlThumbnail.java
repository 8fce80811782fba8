/*
 * Card thumbnail that loads the image named by a string into the card's image view through
 * Picasso.
 */
package app.brisaria.android.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import it.gmariotti.cardslib.library.internal.CardThumbnail;

public class UrlThumbnail extends CardThumbnail {

    final private String image;

    public UrlThumbnail(Context context, String image) {
        super(context);
        this.image = image;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View viewImage) {
        Picasso.with(getContext()).load(this.image).into((ImageView) viewImage);
        // The view is fixed at 250 by 250 pixels after the load has been started.
        viewImage.getLayoutParams().width = 250;
        viewImage.getLayoutParams().height = 250;
    }

}
