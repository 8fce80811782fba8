/*
 * Checked exception that carries only a message, passed straight to Exception.
 */
package app.brisaria.android.camera2;

public class Camera2NotSupportedException extends Exception {
    public Camera2NotSupportedException(String message) {
        super(message);

    }
}
