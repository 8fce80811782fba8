// Stand-in for the MaterialNavigationDrawer library (it.neokree.materialnavigationdrawer), which no
// Maven registry serves: written from this app's calls. An account shown at the top of the drawer.
package it.neokree.materialnavigationdrawer.elements;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class MaterialAccount {

    private final String title;
    private final String subTitle;
    private final Bitmap photo;
    private final Drawable background;

    public MaterialAccount(Resources resources, String title, String subTitle, Bitmap photo, int background) {
        this.title = title;
        this.subTitle = subTitle;
        this.photo = photo;
        this.background = resources.getDrawable(background, null);
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public Drawable getBackground() {
        return background;
    }
}
