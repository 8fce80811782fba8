/*
 * Describes the legacy camera's abilities, read once from an open Camera at construction:
 * supported focus modes mapped to AF modes, a snapshot of its parameters for picture, preview and
 * thumbnail sizes, and the CameraInfo of camera 0 for rotation maths. Size queries read that
 * snapshot, not the live camera, so they stay usable after the camera is released.
 */
package app.brisaria.android.camera.legacy;

import android.hardware.Camera;

import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.capture.CaptureSettings;
import app.brisaria.android.capture.Configuration;
import app.brisaria.android.capture.Dimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LegacyConfig extends Configuration {
	private static final String TAG = LegacyConfig.class.getCanonicalName();

	/**
	 * Maps the legacy camera focus mode names to AF modes.
	 */
	public static final HashMap<String, CaptureSettings.AFMode> CONVERT_AFMODES = new HashMap<String, CaptureSettings.AFMode>() {
		{
			put(Camera.Parameters.FOCUS_MODE_INFINITY, CaptureSettings.AFMode.INFINITY);
			put(Camera.Parameters.FOCUS_MODE_FIXED, CaptureSettings.AFMode.FIXED);
			put(Camera.Parameters.FOCUS_MODE_AUTO, CaptureSettings.AFMode.AUTO);
			put(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, CaptureSettings.AFMode.CONTINUOUS_PICTURE);
			put(Camera.Parameters.FOCUS_MODE_EDOF, CaptureSettings.AFMode.EDOF);
		}
	};

	private Camera.CameraInfo info;
	private Camera.Parameters parameters;

	public LegacyConfig(Camera camera) {

		readCameraParameters(camera);
	}

	private void addSupportedFocusModes(List<String> supportedFocusModes) {
		for (final String f : supportedFocusModes) {
			// A focus mode with no entry in CONVERT_AFMODES gives null here.
			addSupportedFocusMode(CONVERT_AFMODES.get(f));
		}

	}

	protected void readCameraParameters(Camera camera) {
		info = new Camera.CameraInfo();
		// Camera.open() gives the device's one camera, index 0 (see CameraCaptureDevice)
		Camera.getCameraInfo(0, info);

		// Kept as a snapshot; all size queries below read from it.
		this.parameters = camera.getParameters();

		addSupportedFocusModes(parameters.getSupportedFocusModes());

	}

	/**
	 * When deviceRotation is 1, 90 is taken off the screen orientation first. Back camera with
	 * sensor orientation 90 and screen 0 gives (90 - 0 + 360) % 360 = 90. Front camera with sensor
	 * orientation 270 and screen 90 gives (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0 after the
	 * mirror step.
	 */
	@Override
	public int getSensorToDeviceRotation(int deviceRotation, int screenOrientation) {
		if (deviceRotation == 1) {
			screenOrientation -= 90;

		}
		int result = 0;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + screenOrientation) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - screenOrientation + 360) % 360;
		}
		BrisariaLogger
				.d(TAG, String.format("sensororientation: %s, rotation %s, lensfacing front: %s", result, screenOrientation,
						info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT));

		return result;
	}

	@Override
	public int getPreviewRotation(int rotation) {
		// Adding 360 keeps the result positive: back camera with rotation 90 gives 270, and front
		// camera with rotation 90 gives 450 % 360 = 90.
		int result = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 360 + rotation : 360 - rotation;
		return result % 360;
	}

	@Override
	public ArrayList<app.brisaria.android.capture.Dimension> getOutputSizes(int i) {
		return toDimensionArray(parameters.getSupportedPictureSizes());
	}

	@Override
	public ArrayList<app.brisaria.android.capture.Dimension> getPreviewSizes() {
		return toDimensionArray(parameters.getSupportedPreviewSizes());
	}

	private ArrayList<app.brisaria.android.capture.Dimension> toDimensionArray(List<Camera.Size> sizes) {
		ArrayList<app.brisaria.android.capture.Dimension> l = new ArrayList<Dimension>();
		// A null size list from the camera gives an empty list, not an exception.
		if (sizes == null) {
			return l;
		}
		for (Camera.Size s : sizes) {
			l.add(new Dimension(s.width, s.height));
		}
		return l;
	}

	@Override
	public void destroy() {
		super.destroy();

	}

	@Override
	public boolean isSupported(Capabillities capabillity) {
		// MANUAL_SENSOR is the only capability reported as supported.
		switch (capabillity) {
		case MANUAL_SENSOR:
			return true;
		default:
			return false;
		}
	}

	@Override
	public ArrayList<app.brisaria.android.capture.Dimension> getThumbnailSizes() {
		ArrayList<app.brisaria.android.capture.Dimension> list = toDimensionArray(parameters.getSupportedJpegThumbnailSizes());
		// With no thumbnail sizes, a 0x0 entry is added so callers always find one; in the legacy
		// API a 0x0 thumbnail size means no thumbnail is written.
		if (list.size() == 0) {
			list.add(new Dimension(0, 0));
		}
		return list;
	}
}
