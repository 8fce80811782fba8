package app.brisaria.android.events;

/**
 * Whether the back camera points down (the phone lies face down) or not.
 */
public class DeviceBackCameraOrientationEvent {

    public enum Orientation {
        FACE_DOWN, OTHER
    }

    private final Orientation orientation;

    public DeviceBackCameraOrientationEvent(Orientation orientation) {
        this.orientation = orientation;
    }

    public Orientation getOrientation() {
        return orientation;
    }
}
