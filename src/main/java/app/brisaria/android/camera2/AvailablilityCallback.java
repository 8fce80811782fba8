/*
 * Adapts camera2 availability callbacks to the app's AvailabilityListener. Each camera id is
 * logged to standard output and then forwarded; with a null listener only the log happens.
 */
package app.brisaria.android.camera2;

import android.hardware.camera2.CameraManager;

import app.brisaria.android.camera.AvailabilityListener;

public class AvailablilityCallback extends CameraManager.AvailabilityCallback {

	private AvailabilityListener listener;

	public AvailablilityCallback(AvailabilityListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCameraAvailable(String cameraId) {
		System.out.println("Camera available:" + cameraId);
		if (listener != null)
			listener.onCameraAvailable(cameraId);
	}

	@Override
	public void onCameraUnavailable(String cameraId) {
		System.out.println("Camera unavailable:" + cameraId);
		if (listener != null)
			listener.onCameraUnavailable(cameraId);
	}
}
