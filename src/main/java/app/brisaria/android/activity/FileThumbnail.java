/*
 * Card thumbnail that shows a small preview of a picture file. The preview source comes from
 * Thumbs.getThumb, and Picasso loads it center-cropped to 200 by 200 into the card's image view.
 */
package app.brisaria.android.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.brisaria.android.sync.Thumbs;

import com.squareup.picasso.Picasso;

import it.gmariotti.cardslib.library.internal.CardThumbnail;

import java.io.File;

public class FileThumbnail extends CardThumbnail {

    private final File image;

    public FileThumbnail(Context context, File image) {
        super(context);
        this.image = image;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View viewImage) {
        Picasso.with(getContext()).load(Thumbs.getThumb(getContext(), image)).resize(200, 200).centerCrop().into((ImageView) viewImage);
        // The view itself is fixed at 200 by 200 so that its size matches the resized image.
        viewImage.getLayoutParams().width = 200;
        viewImage.getLayoutParams().height = 200;
    }

}
