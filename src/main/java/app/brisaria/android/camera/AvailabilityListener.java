/*
 * Callbacks reporting that a camera, identified by its string id, became available or unavailable.
 */
package app.brisaria.android.camera;

public interface AvailabilityListener {

    public void onCameraAvailable(String id);

    public void onCameraUnavailable(String id);
}
