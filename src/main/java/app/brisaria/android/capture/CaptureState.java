/*
 * Capture lifecycle steps; index equals declaration order, from TRIGGERED 0 to DROPPED 6.
 */
package app.brisaria.android.capture;

public enum CaptureState {

    TRIGGERED(0),
    CAPTURE_STARTED(1),
    CAPTURE_COMPLETED(2),
    IMAGE_AVAILABLE(3),
    SAVED(4),
    FAILED(5),
    DROPPED(6);

    public final int index;

    CaptureState(int index) {
        this.index = index;
    }

}
