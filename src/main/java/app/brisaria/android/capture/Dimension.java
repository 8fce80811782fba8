/*
 * A width/height pair that also serves as an area comparator and aspect-ratio helper for choosing
 * camera sizes. Any instance, even an empty one, can be passed as a Comparator, because compare
 * reads only its arguments.
 */
package app.brisaria.android.capture;

import app.brisaria.android.activity.BrisariaLogger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Class: Dimension
 * Utility / convenience class
 */
public class Dimension implements Comparator<Dimension>{

    private int width;
    private int height;

    public Dimension() {
    }

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void set(Dimension another) {
        this.width = another.width;
        this.height = another.height;
    }

    /**
     * Reads the first two elements as width, then height; any further elements are ignored.
     */
    public Dimension(int[] wh) {
        this.width = wh[0];
        this.height = wh[1];
    }

    public Dimension(Dimension another) {
        this.width = another.width;
        this.height = another.height;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String toString() {
        return width +", "+ height;
    }

    /**
     * Insertion sort by area into a new list, leaving the input list unchanged. Entries of equal
     * area keep their input order because each one goes in before the first strictly larger entry.
     */
    public static ArrayList<Dimension> sortAscending(ArrayList<Dimension> unsorted) {
        ArrayList<Dimension> sorted = new ArrayList<>();
        for (Dimension dimension : unsorted) {
            insertAscending(sorted, dimension);
        }
        return sorted;
    }

    private static void insertAscending(ArrayList<Dimension> dimensions, Dimension dimension) {
        int insertion = 0;
        for (Dimension sorted : dimensions) {
            if(sorted.compare(dimension, sorted) < 0) {
                dimensions.add(insertion, dimension);
                return;
            }
            insertion++;
        }
        dimensions.add(dimension);
    }

    public static void logSizes(List<Dimension> sizes, String tag, String prefix) {
        for (Dimension dimension : sizes) {
            BrisariaLogger.d(tag, prefix + dimension.toString());
        }
    }

    @Override
    public int compare(Dimension dimension, Dimension dimension2) {
        // Areas are computed in long, so products beyond the int range, such as 50000x50000, do
        // not wrap; signum reduces the difference to -1, 0 or 1.
        return Long.signum((long) dimension.getWidth() * dimension.getHeight() -
                (long) dimension2.getWidth() * dimension2.getHeight());
    }

    public boolean isSameAspect(Dimension other, float tolerance) {
        return isSameAspect(this, other, tolerance);
    }

    public boolean isWithinAspect(float aspect, float tolerance) {
        return Math.abs(getAspect() - aspect) <= tolerance;
    }

    /**
     * Uses a strict less-than, unlike isWithinAspect, which also accepts a difference equal to the
     * tolerance.
     */
    public static boolean isSameAspect(Dimension d1, Dimension d2, float tolerance) {
        float diff = Math.abs(d1.getAspect() - d2.getAspect());
        if (diff < tolerance) {
            return true;
        }
        return false;
    }

    /**
     * A zero height yields infinity, or NaN for 0x0, and neither passes the aspect tests above.
     */
    public float getAspect() {
        return ((float) width)/height;
    }
}
