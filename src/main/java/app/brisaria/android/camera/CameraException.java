package app.brisaria.android.camera;

/**
 * A camera could not be found, opened or driven.
 */
public class CameraException extends Exception {

    public CameraException(String message) {
        super(message);
    }

    public CameraException(Throwable cause) {
        super(cause);
    }
}
