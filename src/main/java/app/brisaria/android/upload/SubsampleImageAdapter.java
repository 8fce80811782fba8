/*
 * Supplies a pager with one zoomable image page per file, in list order. instantiateItem inflates
 * a page layout, rotates the image view by the file's EXIF orientation, loads the file by URI and
 * adds the page to the container. It returns the page view itself as the page key, which is what
 * isViewFromObject compares by identity and what destroyItem removes from the container.
 */
package app.brisaria.android.upload;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import app.brisaria.R;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.activity.Utils;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.util.List;

public class SubsampleImageAdapter extends PagerAdapter {
    private static final String TAG = SubsampleImageAdapter.class.getCanonicalName();
    /**
     * Kept as the list passed in, not a copy, and getCount reads its size on each call, so later
     * changes to the list change the page count.
     */
    private List<File> files;

    private final Context context;

    public SubsampleImageAdapter(Context context, List<File> files) {

        // Both are needed for every page: the context supplies the inflater and the list supplies
        // the file at each position.
        if (context == null || files == null) {
            throw new IllegalArgumentException("Parameter is null " + context + ",  " + files);
        }
        this.files = files;
        this.context = context;

    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        BrisariaLogger.d(TAG, "Instantiating object for position " + position);
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.review_image_imageview, container, false);

        SubsamplingScaleImageView imageView = (SubsamplingScaleImageView)
                v.findViewById(R.id.edit_image_imgDisplay);

        File file = files.get(position);

        // The whole view is turned by the angle derived from the file's EXIF orientation, cast to
        // int, rather than the bitmap being rotated.
        imageView.setRotation((int) Utils.exifOrientationToDegrees(file));
        imageView.setImage(ImageSource.uri(Uri.fromFile(file)));
        imageView.setDebug(false);

        container.addView(v);

        // The inflated root is the key object, so isViewFromObject can match it with ==.
        return v;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        container.removeView((View) object);
        ((SubsamplingScaleImageView) object).recycle();
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return view == object;
    }
}
