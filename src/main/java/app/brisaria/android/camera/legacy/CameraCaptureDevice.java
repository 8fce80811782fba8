/*
 * Runs the android.hardware.Camera API behind the app's CaptureDevice interface. The constructor
 * opens the camera only long enough to build a LegacyConfig and then releases it.
 * internalOpenCamera opens it again, applies settings and starts the preview on the TextureView,
 * whose SurfaceTexture callbacks come back to this class. internalCapture applies settings,
 * autofocuses when the mode is "auto", then calls takePicture. The shutter and picture callbacks
 * set the capture's properties, report completion and queue the JPEG bytes for a
 * ByteImageFileSaver on a four-thread pool. close releases the camera, and destroy also shuts down
 * the pool.
 */
package app.brisaria.android.camera.legacy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Location;
import android.os.Build;
import android.view.TextureView;

import app.brisaria.R;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.camera.CameraException;
import app.brisaria.android.camera.CameraUtils;
import app.brisaria.android.camera2.PhoneStatus;
import app.brisaria.android.capture.Capture;
import app.brisaria.android.capture.CaptureDevice;
import app.brisaria.android.capture.CaptureSettings;
import app.brisaria.android.capture.Dimension;
import app.brisaria.android.capture.PhoneBaseCameraCaptureDevice;

import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraCaptureDevice extends PhoneBaseCameraCaptureDevice implements CaptureDevice, TextureView.SurfaceTextureListener {
	private static final String TAG = CameraCaptureDevice.class.getCanonicalName();

	public static final int WRITE_IMAGES_POOL_SIZE = 4;
	/**
	 * Up to four saves run at once, so a burst of pictures does not hold up the preview restart;
	 * the pool is shut down only in destroy.
	 */
	private final ScheduledThreadPoolExecutor writeImagesExecutor = new ScheduledThreadPoolExecutor(WRITE_IMAGES_POOL_SIZE);
	private Camera mCamera;
	/**
	 * Working copy of the camera parameters; setParams reloads it from the camera when a set is
	 * rejected, so later steps build on values the camera accepted.
	 */
	private Camera.Parameters mParameters;

	private Camera.CameraInfo cameraInfo;

	/**
	 * Any RuntimeException from Camera.open, such as when the camera cannot be connected, becomes
	 * a CameraException, so the device is never built without a configuration.
	 */
	public CameraCaptureDevice(Activity context, SharedPreferences settings) throws CameraException {
		super(context, Implementation.LEGACY_CAM);
		try {
			Camera c = Camera.open();
			setCameraInfo(c);
			c.release();
		} catch (RuntimeException e) {
			throw new CameraException(e);
		}
		phoneStatus = new PhoneStatus(context);
	}

	private Camera fetchCamera() throws CameraException {
		try {
			return Camera.open();
		} catch (RuntimeException e) {
			throw new CameraException(e.getMessage());
		}
	}

	/**
	 * The state check means the camera is stopped and released only once, even when close runs
	 * again from destroy or from a destroyed surface.
	 */
	private void releaseCamera() {
		if (mCamera != null && getState() != State.CLOSED && getState() != State.DESTROYED) {
			mCamera.stopPreview();
			mCamera.release();
			preview = null;
			previewSize = null;
			mCamera = null;
			changeState(State.CLOSED, 0);
		}
	}

	/**
	 * Requires an opened camera (mParameters set). The preview is stopped while parameters change
	 * and restarted at the end. Sizes, quality and rotation come from configuration; newSettings
	 * supplies only the AF mode. Each value is pushed with its own setParams call, so one rejected
	 * value is dropped without losing the others.
	 */
	protected void setCaptureSettings(CaptureSettings newSettings) {
		if (mParameters == null) {
			throw new IllegalArgumentException("Camera parameters is null");
		}

		mCamera.stopPreview();
		Dimension outputDimension = configuration.getOutputDimension();
		Dimension thumbnailDimension = configuration.getThumbnailDimension();

		setFocusMode(newSettings.getAFMode(), mParameters);
		mParameters.setPictureSize(outputDimension.getWidth(), outputDimension.getHeight());
		setParams(mParameters, context.getString(R.string.could_not_set_parameters_pic_size));

		// JPEG quality is fixed at 90 on the 0 to 100 scale, whatever the settings say.
		mParameters.setJpegQuality(90);
		setParams(mParameters, context.getString(R.string.could_not_set_parameters_jpeg));

		mParameters.setJpegThumbnailSize(thumbnailDimension.getWidth(), thumbnailDimension.getHeight());
		setParams(mParameters, context.getString(R.string.could_not_set_parameters_thumb_size));

		mParameters.setJpegThumbnailQuality(configuration.getThumbnailQuality().byteValue());
		setParams(mParameters, context.getString(R.string.could_not_set_parameters_thumb_quality));

		// A negative rotation means none is configured, and the camera's rotation is left as it
		// is.
		int photoRotation = configuration.getPictureRotation();
		if (photoRotation >= 0) {
			BrisariaLogger.d(TAG, String.format("Setting picture rotation: %s", photoRotation));
			mParameters.setRotation(photoRotation);
			setParams(mParameters, context.getString(R.string.could_not_set_parameters_pic_rotation));
		}

		// Read back from the camera, so the log shows the sizes it actually applied, which may
		// differ when a set was rejected.
		Camera.Size s;
		s = mCamera.getParameters().getPictureSize();
		BrisariaLogger.d(TAG, "Picture size is: " + s.width + ", " + s.height);

		s = mCamera.getParameters().getJpegThumbnailSize();
		BrisariaLogger.d(TAG, "Thumbnail size is: " + s.width + ", " + s.height);

		try {
			mCamera.startPreview();
		} catch (RuntimeException e) {
			BrisariaLogger.e(TAG, "internalOnCaptureFailed() cannot re-start preview", e);
		}
	}

	/**
	 * On failure the error is logged with the given message and mParameters is reloaded from the
	 * camera, so the rejected value is not sent again with the next change.
	 */
	private void setParams(Camera.Parameters parameters, String errorIfFail) {
		try {
			mCamera.setParameters(parameters);
		} catch (Exception e) {
			BrisariaLogger.e(TAG, errorIfFail, e);
			mParameters = mCamera.getParameters();
		}
	}

	private void setFocusMode(CaptureSettings.AFMode afmode, Camera.Parameters map) {
		map.setFocusMode(afmode.legacyMode);
		BrisariaLogger.d(TAG, "Set focus mode to: " + afmode.legacyMode);
	}

	/**
	 * Reuses mCamera if it is already open. If opening fails, the state becomes ERROR with
	 * ERROR_OPENING_CAMERA and the method returns before OPENED is set. The display orientation is
	 * taken from the activity's current rotation.
	 */
	@Override
	protected void internalOpenCamera(Context context, TextureView preview, StateListener l, int previewWidth, CaptureSettings previewSettings) {
		if (mCamera == null) {
			try {
				mCamera = fetchCamera();
				mParameters = mCamera.getParameters();
				mCamera.setDisplayOrientation(CameraUtils.getRotation(activity));

				setCaptureSettings(previewSettings);
			} catch (CameraException e) {
				BrisariaLogger.e(TAG, "Error opening camera", e);
				changeState(State.ERROR, Error.ERROR_OPENING_CAMERA.code);
				return;
			}
		}
		// enableShutterSound exists from API 17. This check calls it from 17 on. It returns
		// false when the sound state could not be changed.
		if (Build.VERSION.SDK_INT >= 17) {
			final boolean shutterSound = configuration.isShutterSound();
			BrisariaLogger.d(TAG, "Calling enable shutter sound: "+shutterSound+" returned: "+mCamera.enableShutterSound(shutterSound));
		} else {
			BrisariaLogger.d(TAG, "Build version < 17, cannot control shutter sound");
		}



		// OPENED is set before the preview starts; internalStartPreview below does nothing in any
		// other state.
		changeState(State.OPENED, 0);

		try {
			startPreview(this.preview);
		} catch (CameraException e) {
			BrisariaLogger.e(TAG, "Error starting preview", e);
			changeState(State.ERROR, Error.ERROR_STARTING_PREVIEW.code);
		}
	}

	/**
	 * Copies the capture's settings with focus distance set to -1 and stores them in its
	 * properties. Saving goes to the pool, so this thread only restarts the preview, which the
	 * legacy API stops after takePicture.
	 */
	@Override
	protected void internalOnImageAvailable(Capture capture) {
		BrisariaLogger.d(TAG,
				"Acquired byte array for image, " + (System.currentTimeMillis() - capture.getCreatedAt()) + " ms since trigger");
		CaptureSettings settings = new CaptureSettings(capture.getSettings());
		settings.setFocusDistance(-1);
		capture.getProperties().setCaptureSettings(settings);
		Location location = capture.getProperties().getLocation();
		// With no location the bearing is 0. intValue truncates, so a bearing of 87.9 is passed as
		// 87.
		Float bearing = location != null ? location.getBearing() : 0.0f;
		ByteImageFileSaver saveRunnable = new ByteImageFileSaver(capture, (byte[]) capture.getData(), capture.createFile(), activity, listeners,
				bearing.intValue());
		writeImagesExecutor.execute(saveRunnable);
		super.internalOnImageAvailable(capture);
		try {
			mCamera.startPreview();
		} catch (RuntimeException e) {
			BrisariaLogger.e(TAG, "internalOnImageAvailable() Could not re-start preview", e);

		}
	}

	/**
	 * With no camera the call returns without reporting start or failure. The captureSettings
	 * field is applied first, and that restarts the preview before the shot.
	 */
	@Override
	protected void internalCapture(final Capture capture) throws CameraException {
		if (mCamera == null) {
			BrisariaLogger.d(TAG, "camera is null, returning.");
			return;
		}
		setCaptureSettings(captureSettings);
		// Records whether onShutter already ran, so that handleShutterCallback runs once per
		// capture whichever callback comes first.
		final AtomicBoolean shutterHandled = new AtomicBoolean(false);

		final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
			public void onPictureTaken(byte[] data, Camera camera) {

				BrisariaLogger.d(TAG, "onPictureTaken()");
				// Runs here too, so properties are set and completion reported when no shutter
				// callback was passed. It is skipped when the shutter callback already ran.
				if (!shutterHandled.get()) {
					handleShutterCallback(capture);
				}
				capture.setData(data);
				internalOnImageAvailable(capture);
			}
		};

		final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
			public void onShutter() {
				shutterHandled.set(true);
				handleShutterCallback(capture);
			}
		};

		// getParameters throws on a released camera, so this log call also serves as a check; if
		// it throws, the capture is dropped without a failure report.
		try {
			BrisariaLogger.d(TAG,
					String.format("requesting takePicture with focus mode %s", mCamera != null ? mCamera.getParameters().getFocusMode()
							: "null camera"));

		} catch (RuntimeException e) {
			BrisariaLogger.e(TAG, "camera is released? returning.", e);
			return;
		}

		final Dimension outputDimension = configuration.getOutputDimension();
		// In "auto" mode the picture is taken only inside the focus callback and only if focus
		// succeeded; otherwise the capture fails with "Couldn't focus".
		if (mParameters.getFocusMode().equals("auto")) {
			BrisariaLogger.d(TAG, "starting focus");
			try {

				mCamera.autoFocus(new Camera.AutoFocusCallback() {
					public void onAutoFocus(boolean success, Camera camera) {

						BrisariaLogger.d(TAG, "onAutoFocus, success=" + success);
						if (success) {

							BrisariaLogger.d(TAG, "requesting takePicture onAutoFocus");
							try {

								BrisariaLogger.d(TAG, String.format("requesting takePicture with height %d  width %d",
										outputDimension.getHeight(), outputDimension.getWidth()));
								// A shutter callback is passed only when shutter sound is on;
								// without it, the picture callback sets properties and reports
								// completion itself.
								if (configuration.isShutterSound()) {
									camera.takePicture(shutterCallback, null, pictureCallback);
								} else {
									camera.takePicture(null, null, pictureCallback);
								}
							} catch (RuntimeException e) {
								BrisariaLogger.e(TAG, "takePicture failed", e);
								internalOnCaptureFailed(capture, "Camera error");
							}
						} else {
							internalOnCaptureFailed(capture, "Couldn't focus");
						}
						// Runs after both outcomes, so the focus lock does not carry over to the
						// next capture.
						camera.cancelAutoFocus();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				BrisariaLogger.e(TAG, "", e);
				internalOnCaptureFailed(capture, "Error: " + e.getMessage());
				return;
			}

		} else {
			try {

				BrisariaLogger.d(TAG, String.format("requesting takePicture with height %d  width %d", outputDimension.getHeight(),
						outputDimension.getWidth()));

				if (configuration.isShutterSound()) {
					mCamera.takePicture(shutterCallback, null, pictureCallback);
				} else {
					mCamera.takePicture(null, null, pictureCallback);
				}
			} catch (Exception e) {
				BrisariaLogger.e(TAG, "takePicture failed", e);
				internalOnCaptureFailed(capture, "Photo not captured");
				return;
			}
		}

		// Reported once the picture, or the focus, has been requested. In the "auto" path this
		// comes before the focus result, so a later "Couldn't focus" failure can follow a start
		// report.
		internalOnCaptureStarted(capture);
	}

	/**
	 * Sets the capture's properties, then reports completion. A RuntimeException is logged and
	 * swallowed, so the picture callback can still store the data and queue the save.
	 */
	private void handleShutterCallback(final Capture capture) {
		try {

			setCaptureProperties(capture);
			BrisariaLogger.d(TAG, "pictureCallback");
			internalOnCaptureCompleted(capture);
		}

		catch (RuntimeException e) {
			BrisariaLogger.e(TAG, "pictureCallback", e);
			e.printStackTrace();
		}
	}

	/**
	 * The preview is restarted first so the viewfinder resumes; with no camera, the
	 * NullPointerException is a RuntimeException and is caught here.
	 */
	@Override
	protected void internalOnCaptureFailed(final Capture capture, String message) {
		try {
			mCamera.startPreview();

		} catch (RuntimeException e) {
			BrisariaLogger.e(TAG, "internalOnCaptureFailed() cannot re-start preview", e);
		}
		super.internalOnCaptureFailed(capture, message);
	}

	/**
	 * releaseCamera checks that the state is not CLOSED, so it runs before super.close. mCamera is
	 * cleared again in case releaseCamera skipped the release.
	 */
	@Override
	public synchronized void close() {
		try {
			internalStopPreview();
		} catch (CameraException e) {
			BrisariaLogger.d(TAG, "Exception stopping preview: " + e);
		}
		releaseCamera();
		super.close();
		mCamera = null;

	}

	/**
	 * shutdown lets saves already queued finish writing, while any later execute call is rejected.
	 */
	@Override
	public synchronized void destroy() {
		close();
		writeImagesExecutor.shutdown();
		super.destroy();
		mCamera = null;
	}

	/**
	 * Builds the LegacyConfig from the open camera; the name is the implementation followed by
	 * "_0", since only one camera is used.
	 */
	private void setCameraInfo(Camera camera) throws CameraException {
		cameraInfo = new Camera.CameraInfo();
		configuration = new LegacyConfig(camera);
		// Only one camera is supported, so the index is always 0
		name = Implementation.LEGACY_CAM + "_" + 0;
	}

	/**
	 * Acts only in OPENED. It stores the surface, sets the preview size and rotation, and binds
	 * the texture. It returns true even when startPreview throws, since that is only logged; any
	 * other exception sets ERROR and returns false.
	 */
	@Override
	protected boolean internalStartPreview(TextureView preview) {
		BrisariaLogger.d(TAG, "internalStartPreview(), state=" + getState());
		switch (getState()) {
		case OPENED:
			try {
				initCameraSurface(preview.getSurfaceTexture(), preview.getWidth(), preview.getHeight());
				configurePreviewRotation();
				mCamera.setPreviewTexture(surfaceTexture);

				try {
					// Try to start the cam here
					mCamera.startPreview();
				} catch (RuntimeException e) {
					BrisariaLogger.e(TAG, "internalOnCaptureFailed() cannot re-start preview", e);
				}

				return true;
			} catch (Exception e) {
				changeState(State.ERROR, Error.ERROR_STARTING_PREVIEW.code);
			}
			break;
		default:
		}

		return false;
	};

	/**
	 * Returns true only when the base allows the stop, a camera exists and detaching the texture
	 * succeeds.
	 */
	@Override
	protected boolean internalStopPreview() throws CameraException {
		if (super.internalStopPreview() && mCamera != null) {
			mCamera.stopPreview();
			try {
				// Clear old texture
				mCamera.setPreviewTexture(null);
				return true;
			} catch (IOException e) {
				BrisariaLogger.e(TAG, "Exception stopping preview: ", e);
			}
		}
		return false;
	}

	private void silentPhone(boolean silent) {

	}

	@Override
	protected void internalStartSequence(Capture capture) throws CameraException {

	}

	@Override
	protected void internalStopSequence() throws CameraException {

	}

	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		BrisariaLogger.d(TAG, String.format("onSurfaceTextureAvailable(" + width + ", " + height + "), STATE=" + getState() + "texture=%s",
				surface));
		internalSurfaceAvailable(surface, width, height);
	}

	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		BrisariaLogger.d(TAG, "onSurfaceTextureSizeChanged(" + width + ", " + height + "), texture=" + surface);
		internalSurfaceAvailable(surface, width, height);
	}

	/**
	 * Returning false for our own texture means the view does not release it, and the camera is
	 * closed first. Any other texture returns true so the view releases it.
	 */
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		BrisariaLogger.d(TAG, "onSurfaceTextureDestroyed(),surface=" + surface);
		// Release the camera as well.
		if (surface == surfaceTexture) {
			close();
			return false;
		}

		return true;
	}

	/**
	 * Called for each new preview frame, which drives the FPS measure.
	 */
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		updatePreviewFPS();
	}

	/**
	 * An IllegalStateException from the transform is logged only, so the preview goes on without
	 * the transform.
	 */
	private void configurePreviewRotation() {
		try {

			configurePreviewTransform(preview);

		} catch (IllegalStateException e) {
			BrisariaLogger.e(TAG, e.getMessage(), e);
		}

	}

	/**
	 * previewSize must already be set. The size goes into mParameters only and reaches the camera
	 * on the next setParams.
	 */
	private void initCameraSurface(SurfaceTexture surface, int width, int height) {
		this.surfaceTexture = surface;
		// Set the preview size
		mParameters.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
		BrisariaLogger
				.d(TAG, String.format("surface size %s-%s, preview size %s-%s", width, height, preview.getWidth(), preview.getHeight()));
	}

	/**
	 * Falls back to the default focus mode when the stored preferences have none.
	 */
	public void readConfiguration(SharedPreferences settings) {
		internalReadConfiguration(settings);
		if (configuration.getFocusMode() == null) {

			setDefaultFocusMode();
		}
	}

	@Override
	protected void updateStatus() {
		status = phoneStatus.getStatus();
	}

}
