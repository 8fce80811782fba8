/*
 * Turns a finished fling into a left or right callback on a FlingListener. A swipe counts only
 * when it travels more than 80 and moves faster than 50 along the same axis. Vertical flings are
 * recognised but not reported. Every branch returns false.
 */
package app.brisaria.android.gestures;

import android.view.GestureDetector;
import android.view.MotionEvent;

import app.brisaria.android.activity.BrisariaLogger;

public class FlingGestureDetector  extends GestureDetector.SimpleOnGestureListener{


    private static final int SWIPE_MIN_DISTANCE = 80;
    private static final int SWIPE_THRESHOLD_VELOCITY = 50;
    private static final String TAG = FlingGestureDetector.class.getCanonicalName();

    private FlingListener listener;


    public FlingGestureDetector(FlingListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        BrisariaLogger.d(TAG, "onFling()");

        // Horizontal checks run first, so a diagonal swipe that passes both axes counts as
        // horizontal. Example: start x=300, end x=150 gives 150 > 80, so LEFT is reported if
        // |velocityX| > 50.
        if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
        {
            listener.onFling(FlingListener.Orientation.LEFT);
            return false;
        }

        else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
        {
            listener.onFling(FlingListener.Orientation.RIGHT);
            return false;
        }

        else if(e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
        { return false;}

        else if(e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
        { return false;}

        return false;
    }


    /**
     * Returning true for the down event lets the detector keep receiving the rest of the gesture,
     * which onFling needs.
     */
    @Override
    public boolean onDown(final MotionEvent e) {
        return true;
    }

}
