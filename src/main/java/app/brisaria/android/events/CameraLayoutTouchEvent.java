/*
 * Carries the touched view and its MotionEvent together as one event object, both fixed at
 * construction.
 */
package app.brisaria.android.events;

import android.view.MotionEvent;
import android.view.View;

/**
 * A touch on the camera layout.
 */
public class CameraLayoutTouchEvent {

    private final View view;
    private final MotionEvent event;

    public CameraLayoutTouchEvent(View view, MotionEvent event) {
        this.view = view;
        this.event = event;
    }
}
