/*
 * Adapts CameraManager availability events to an app-level AvailabilityListener: each event prints
 * the camera id to standard output, then is forwarded if a listener was given.
 */
package app.brisaria.android.camera2;

import android.hardware.camera2.CameraManager;

import app.brisaria.android.camera.AvailabilityListener;

public class BrisariaAvailabilityCallback extends CameraManager.AvailabilityCallback {

    private AvailabilityListener listener;

    public BrisariaAvailabilityCallback(AvailabilityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCameraAvailable(String cameraId) {
        System.out.println("Camera available:" + cameraId);
        // A null listener is allowed; events are then only printed.
        if (this.listener != null) {
            this.listener.onCameraAvailable(cameraId);
        }
    }

    @Override
    public void onCameraUnavailable(String cameraId) {
        System.out.println("Camera unavailable:" + cameraId);
        if (this.listener != null) {
            this.listener.onCameraUnavailable(cameraId);
        }
    }

}
