package app.brisaria.android.events;

/**
 * Posted (sticky) when the legacy-camera setting changes, so the capture device is built anew.
 */
public class CameraAPIChangedEvent {
}
