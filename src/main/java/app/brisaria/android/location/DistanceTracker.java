/*
 * Reports movement to a MovementListener once the device is at least minDistance meters from the
 * last reported point. The first fix of acceptable accuracy becomes the anchor, and later fixes
 * are measured from it. The anchor moves only when dispatch fires, so small steps add up until the
 * threshold is crossed. Relaxed-accuracy fixes count only while CameraActivity.relaxedAccuracy is
 * true.
 */
package app.brisaria.android.location;

import android.location.Location;

import app.brisaria.android.activity.CameraActivity;
import app.brisaria.android.activity.BrisariaLogger;

public class DistanceTracker implements Runnable{

    private static final String TAG = DistanceTracker.class.getCanonicalName();

	private Location previousLocation;
    private LocationTracker.MovementListener listener;
    private int minDistance;

    public DistanceTracker(LocationTracker.MovementListener listener, int minDistance) {
        BrisariaLogger.d(TAG, "Creating distance tracker with min distance "+ minDistance);
        this.listener = listener;
        this.minDistance = minDistance;
    }

    public void locationChanged(Location location){
        // Graded with the same flag, so BAD and LOCATING (including a null location) match no case
        // and are ignored.
        LocationAccuracy accuracy = LocationAccuracy.getAccuracy(location, CameraActivity.relaxedAccuracy);

        if (previousLocation == null) {
            switch (accuracy) {
                case BEST:
                case GOOD:
                    previousLocation = location;
                    break;
                case BEST_RELAXED:
                case GOOD_RELAXED:
                    if (CameraActivity.relaxedAccuracy) {
                        previousLocation = location;
                    }
                    break;
            }
        } else {
            updateLocation(location,accuracy);
        }
    }

    private void updateLocation(Location location, LocationAccuracy accuracy) {
        switch (accuracy) {
            case BEST:
            case GOOD:
                // Example: with minDistance 10, a fix 12 m from the anchor is dispatched and
                // becomes the new anchor; a fix 8 m away is dropped and the anchor stays.
                float distance = previousLocation.distanceTo(location);
                if (distance >= minDistance){
                    dispatch(location, distance);
                }
                break;
            case BEST_RELAXED:
            case GOOD_RELAXED:
                if (CameraActivity.relaxedAccuracy){
                    distance = previousLocation.distanceTo(location);
                    if (distance >= minDistance){
                        dispatch(location, distance);
                    }
                }
                break;
        }
    }

    private void dispatch(Location location, float distance) {
        // The listener runs before the anchor moves, so getStartLocation still returns the old
        // point during the callback.
        listener.onMovement(location, distance);
        previousLocation = location;
    }

    public void run() {

    }

    /**
     * Null until the first acceptable fix arrives.
     */
    public Location getStartLocation(){
        return previousLocation;
    }
	
}
