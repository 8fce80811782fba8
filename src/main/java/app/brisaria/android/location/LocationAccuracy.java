/*
 * Grades a fix's accuracy radius in meters into bands. The normal bands are BEST up to 16 and GOOD
 * up to 30; the relaxed bands are BEST_RELAXED up to 45 and GOOD_RELAXED up to 60. getAccuracy
 * tries the chosen list from the smallest limit up and falls back to BAD, and a null location
 * gives LOCATING. The negative values of BAD and LOCATING only mark them and are never compared.
 */
package app.brisaria.android.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public enum LocationAccuracy {
    BEST(16f),
    GOOD(30f),
    BEST_RELAXED(45f),
    GOOD_RELAXED(60f),
    BAD(-2f),
    LOCATING(-1f);

    public final float value;

    /**
     * Compares two location accuracy values:
     * Returns 1 if lhs is greater than rhs, else -1
     */
    private final static Comparator<LocationAccuracy> locationComparator = new Comparator<LocationAccuracy>() {
        public int compare(LocationAccuracy lhs, LocationAccuracy rhs) {
        // Never returns 0, which is enough to order the two distinct values in each list
        // ascending.
        return lhs.value > rhs.value ? 1 : -1;
}
};

    LocationAccuracy(float value){
        this.value = value;
    }

    /**
     * Example: 20 normal gives GOOD because 20 > 16 and 20 ≤ 30; 35 normal gives BAD; 35 relaxed
     * gives BEST_RELAXED; 0 gives the best band of either list.
     */
    public static LocationAccuracy getAccuracy(float accuracy, boolean relaxed){
        LocationAccuracy value = BAD;
        ArrayList<LocationAccuracy> possibleAccuracyValues = relaxed?getRelaxedAccuracyValues():getNormalAccuracyValues();
        for (LocationAccuracy checkAccuracy: possibleAccuracyValues) {
            if (accuracy <= checkAccuracy.value){
                value = checkAccuracy;
                break;
            }
        }
        return value;
    }

    public static LocationAccuracy getAccuracy(Location location, boolean relaxed){
        LocationAccuracy value = LOCATING;
        if (location != null){
            value = getAccuracy(location.getAccuracy(),relaxed);
        }
        return value;
    }

    /**
     * A new sorted list is built on each call, so the tightest limit is checked first.
     */
    public static ArrayList<LocationAccuracy> getRelaxedAccuracyValues(){
        ArrayList<LocationAccuracy> result = new ArrayList<LocationAccuracy>();
        result.add(BEST_RELAXED);
        result.add(GOOD_RELAXED);
        Collections.sort(result, locationComparator);
        return result;
    }

    public static ArrayList<LocationAccuracy> getNormalAccuracyValues(){
        ArrayList<LocationAccuracy> result = new ArrayList<LocationAccuracy>();
        result.add(BEST);
        result.add(GOOD);
        Collections.sort(result,locationComparator);
        return result;
    }
	
}
