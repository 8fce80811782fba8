/*
 * Unchecked exception carrying only a message; callers need not declare it.
 */
package app.brisaria.android.capture;

public class CaptureException extends RuntimeException {
    public CaptureException(String message) {
        super(message);
    }
}
