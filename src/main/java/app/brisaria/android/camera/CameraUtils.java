/*
 * Camera helpers: an insertion sort of preview sizes by pixel area and a lookup from display
 * rotation to degrees.
 */
package app.brisaria.android.camera;

import android.app.Activity;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

public class CameraUtils {
    public final static int[] SURFACE_ROTATION_DEGREES = {0, 90, 180, 270};

    @Deprecated
    public static List<Camera.Size> sortAscending(List<Camera.Size> sizes) {
        List<Camera.Size> sorted = new ArrayList<>();
        for (Camera.Size size : sizes) {
            insertAscending(sorted, size);
        }
        return sorted;
    }

    /**
     * Inserts before the first entry of equal or larger area, so equal areas end with the later
     * input first: areas 4, 2, 4 give 2, then the second 4, then the first.
     */
    private static void insertAscending(List<Camera.Size> sizes, Camera.Size cand) {
        int n = 0;
        int size = cand.width * cand.height;
        for (Camera.Size pos : sizes) {
            int posSize = pos.width * pos.height;
            if (size <= posSize) {
                sizes.add(n, cand);
                return;
            }
            n++;
        }
        sizes.add(cand);
    }


    /**
     * Display rotation constants 0 to 3 index the table, e.g. ROTATION_90 (1) gives 90.
     */
    public static int getRotation(Activity activity) {
        return SURFACE_ROTATION_DEGREES[activity.getWindowManager().getDefaultDisplay()
                .getRotation()];
    }
}
