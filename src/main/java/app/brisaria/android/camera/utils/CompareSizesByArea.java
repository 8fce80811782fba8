package app.brisaria.android.camera.utils;

import android.util.Size;

import java.util.Comparator;

/**
 * Orders sizes by their pixel count.
 */
public class CompareSizesByArea implements Comparator<Size> {

    @Override
    public int compare(Size lhs, Size rhs) {
        // long products, so large sizes do not overflow
        return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
    }
}
