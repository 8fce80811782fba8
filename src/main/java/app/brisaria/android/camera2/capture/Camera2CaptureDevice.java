/*
 * Drives a back-facing camera through the Camera2 API: it opens the device, runs a repeating
 * preview on a TextureView surface, and issues still or repeating JPEG capture requests whose
 * frames land in a shared ImageReader. Opening is asynchronous: openCamera prepares the reader and
 * asks the CameraManager to open the camera. StateCallback.onOpened then stores the device and
 * builds the preview session. Only after that session is configured does captureSession become
 * non-null, so captures can start. For each capture, the capture-started callback and the image
 * from the reader can arrive in either order, and timestampMap, keyed by sensor timestamp, parks
 * whichever comes first until the other arrives. Shared maps and camera fields are guarded by
 * cameraStateLock, while the cameraOpenLock semaphore keeps a new open from starting before the
 * previous device is released.
 */
package app.brisaria.android.camera2.capture;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import app.brisaria.R;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.activity.Utils;
import app.brisaria.android.camera.CameraException;
import app.brisaria.android.camera.PreviewListener;
import app.brisaria.android.camera2.Camera2NotSupportedException;
import app.brisaria.android.camera2.Camera2Utils;
import app.brisaria.android.camera2.PhoneStatus;
import app.brisaria.android.camera2.config.Camera2Configuration;
import app.brisaria.android.capture.Capture;
import app.brisaria.android.capture.CaptureDevice;
import app.brisaria.android.capture.CaptureSettings;
import app.brisaria.android.capture.CaptureState;
import app.brisaria.android.capture.Dimension;
import app.brisaria.android.capture.PhoneBaseCameraCaptureDevice;
import app.brisaria.android.capture.io.ImageFileSaver;
import app.brisaria.android.capture.io.RefCountedAutoCloseable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Camera2API-based implementation of CaptureDevice
 */
public class Camera2CaptureDevice extends PhoneBaseCameraCaptureDevice implements TextureView.SurfaceTextureListener, CaptureDevice, ImageReader.OnImageAvailableListener {
    private static final String TAG = Camera2CaptureDevice.class.getCanonicalName();

    /**
     * Loaded with the shutter click in the constructor and released in destroy; captureStarted
     * plays it only when the configuration enables shutter sound.
     */
    private final MediaActionSound mediaActionSound = new MediaActionSound();
    private CameraDevice device;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder previewRequestBuilder;
    private String cameraId;
    /**
     * Single permit taken by a successful openCamera and returned by releaseCamera; openCamera
     * waits at most 2500 ms for it, so a new open cannot overlap a device that is still held.
     */
    private final Semaphore cameraOpenLock = new Semaphore(1);
    /**
     * Created on the first open and stopped only in close; its handler is passed to capture
     * requests, the preview repeating request and the image reader listener.
     */
    private HandlerThread captureThread;
    private Handler captureHandler; // handler on the capture thread
    /**
     * Reference-counted wrapper: setUpCameraOutputs and onImageAvailable call getAndRetain on it,
     * and each ImageFileSaver is handed it along with the image.
     */
    private RefCountedAutoCloseable<ImageReader> jpegImageReader;
    /**
     * Source of request tags: each still request takes the next value, starting at 0, and the tag
     * appears in the log lines that follow a request.
     */
    private final AtomicInteger requestCounter = new AtomicInteger();
    /**
     * Maps each submitted request to its Capture until captureCompleted or captureFailed removes
     * it; captureStarted only reads it, and a dropped-image error clears it.
     */
    private HashMap<CaptureRequest, Capture> captureMap = new HashMap<>();
    /**
     * Pairing table by sensor timestamp: holds either a real Capture whose start callback came
     * before its image, or a placeholder Capture carrying an Image that came before its start
     * callback.
     */
    private Map<Long, Capture> timestampMap = new HashMap<>();

    private PreviewListener previewListener =  new PreviewListener();
    private StateCallback stateCallback = new StateCallback();
    private BrisariaCaptureCallback captureCallback;

    /**
     * Create camera and select a back-facing camera
     * @param activity
     */
    public Camera2CaptureDevice(Activity activity) throws CameraException, Camera2NotSupportedException {
        super(activity, Implementation.CAMERA2);
        this.activity = activity;
        captureCallback = new BrisariaCaptureCallback(this);
        mediaActionSound.load(MediaActionSound.SHUTTER_CLICK);
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        // Any CameraAccessException from these lookups is rethrown as CameraException; a camera
        // below FULL hardware level is only logged, not rejected.
        try {
            cameraId = Camera2Utils.getBackFacingCamera(manager, manager.getCameraIdList());
            if (cameraId == null) {
                throw new CameraException("No back facing camera");
            }
            if (!Camera2Utils.cameraSupportsCamera2Api(manager, cameraId)) {
                throw new Camera2NotSupportedException("Camera does not support Camera2 API");
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            if (!Camera2Utils.isHardwareLevelSupported(characteristics, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)) {
                BrisariaLogger.v(TAG, activity.getString(R.string.camera2_not_fully_supported));
            }
            configuration = new Camera2Configuration(manager, cameraId);
            setName(Implementation.CAMERA2 + "_" + cameraId);
        } catch (CameraAccessException cae) {
            throw new CameraException(cae);
        }
        phoneStatus = new PhoneStatus(activity);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        BrisariaLogger.d(TAG, "onSurfaceTextureAvailable(" + width + ", " + height + "), STATE=" + getState());
        internalSurfaceAvailable(texture, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        BrisariaLogger.d(TAG, "onSurfaceTextureSizeChanged(" + width + ", " + height + "), STATE=" + getState());
        // Ignored once closed; only landscape sizes redo surface setup, so 1920x1080 re-runs
        // internalSurfaceAvailable while 1080x1920 does nothing.
        if(getState() == State.CLOSED) return;
        if(width > height) {
            internalSurfaceAvailable(texture, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        BrisariaLogger.d(TAG, "onSurfaceTextureDestroyed()");
        // Cleared before stopping the preview; a failure to stop is only logged because the
        // surface is going away either way.
        surfaceTexture = null;
        try {
            stopPreview();
        } catch (CameraException e) {
            BrisariaLogger.d(TAG, "Exception stopping preview: " + e);
        }
        // Return true since we don't reuse SurfaceTexture
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        // Runs once per new preview frame drawn to the view, so the FPS figure counts delivered
        // frames.
        updatePreviewFPS();
    }

    /**
     * Open the back-facing camera and start the capture thread.
     * Errors are reported through a state change.
     * @param context
     * @param textureView the view, which must be available.
     * @param stateListener - optional.
     * @param imageFormat
     */
    @Override
    protected synchronized void internalOpenCamera(Context context, TextureView textureView, final StateListener stateListener,
                                        int imageFormat, CaptureSettings captureSettings) {
        BrisariaLogger.d(TAG, "internalOpenCamera() on view " + textureView.getId() + " : " + textureView.getWidth() + ", " + textureView.getHeight());
        // No exception leaves this method: every failure to open, including an interrupted wait
        // for the open permit, ends in the ERROR state with the opening-camera code.
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            openCamera(manager, cameraId, imageFormat, captureSettings);
        } catch(CameraAccessException cae) {
            BrisariaLogger.e(TAG, "Error opening camera", cae);
            changeState(State.ERROR, Error.ERROR_OPENING_CAMERA.code);
        } catch(Exception e) {
            changeState(State.ERROR, Error.ERROR_OPENING_CAMERA.code);
        }
        // Started whether or not the open succeeded; if the thread already exists this only logs.
        startCaptureThread();
    }

    /**
     * Used by the device callbacks: the camera is released only when the callback's camera ID
     * matches the stored device, so a late callback for an older device leaves the current one
     * open.
     */
    private void releaseCamera(String deviceId) {
        if(device == null) {
            BrisariaLogger.d(TAG, "Camera is null");
            return;
        }
        if(device.getId().equals(deviceId)) {
            releaseCamera();
            BrisariaLogger.d(TAG, "Released camera with ID " + deviceId);
        } else {
            BrisariaLogger.d(TAG, "Camera ID not same as device, not releasing camera with ID " + deviceId);
        }
    }

    /**
     * Does nothing once CLOSED or DESTROYED. Otherwise it drops the session, returns the open
     * permit so the next openCamera can proceed, and closes the device.
     */
    private void releaseCamera() {
        if(getState() == State.CLOSED || getState() == State.DESTROYED) {
            return;
        }
        captureSession = null;
        synchronized (cameraStateLock) {
            cameraOpenLock.release();
            if (device != null) {
                device.close();
                device = null;
            }
        }
    }

    @Override
    public void close() {
        // stopCaptureThread joins the thread, so work already posted to captureHandler has
        // finished before the device is closed.
        stopCaptureThread();
        synchronized (cameraStateLock) {
            releaseCamera();
        }
        super.close();
    }

    /**
     * Puts the request in CONTROL_MODE_AUTO so the separate AE, AWB and AF modes from the settings
     * take effect; AWB keeps the template default when the settings give none, and a focus
     * distance is written only for AFMode.FIXED.
     */
    private void setup3AControls(CaptureSettings captureSettings, CaptureRequest.Builder requestBuilder) {
        BrisariaLogger.d(TAG, "Setting control modes: " + captureSettings.getAFMode() + ", " + captureSettings.getAEMode() + ", "+ captureSettings.getAWBMode());
        requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, captureSettings.getAEMode().mode);
        if(captureSettings.getAWBMode() != null) {
            requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, captureSettings.getAWBMode().mode);
        }
        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, captureSettings.getAFMode().mode);
        if(captureSettings.getAFMode() == CaptureSettings.AFMode.FIXED) {
            requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, captureSettings.getFocusDistance());
            BrisariaLogger.d(TAG, "Set focus to " + captureSettings.getFocusDistance());
        }
    }

    // Create a still capture request targeting the JPEG image reader
    private CaptureRequest createCaptureRequest(final CaptureSettings settings) throws CameraAccessException {
        // Returns null rather than throwing when the device is gone; startCapture treats null as a
        // closed camera.
        if(device == null) {
            return null;
        }
        final CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
        if(builder == null) {
            return null;
        }
        // Only the JPEG reader surface is a target, so still frames go to the reader and not to
        // the preview.
        builder.addTarget(jpegImageReader.get().getSurface());

        // JPEG settings and 3A controls
        Dimension thumbnailDimension = configuration.getThumbnailDimension();
        builder.set(CaptureRequest.JPEG_THUMBNAIL_SIZE, new Size(thumbnailDimension.getWidth(), thumbnailDimension.getHeight()));
        builder.set(CaptureRequest.JPEG_THUMBNAIL_QUALITY, configuration.getThumbnailQuality());
        builder.set(CaptureRequest.JPEG_QUALITY, configuration.getJpegQuality());
        setup3AControls(settings, builder);

        // Orientation
        int pictureRotation = configuration.getPictureRotation();
        builder.set(CaptureRequest.JPEG_ORIENTATION, pictureRotation);
        // Tags count up per instance, for example the third request built here is tagged 2.
        builder.setTag(requestCounter.getAndIncrement());
        final CaptureRequest request = builder.build();
        BrisariaLogger.d(TAG, "CaptureRequest created in createCaptureRequest() with CaptureTAG: " + request.getTag());
        return request;
    }

    // Callback when a capture was successfully started
    public void captureStarted(CaptureRequest request, long timestamp) {
        // Finds the Capture for the request, then pairs it with an image by sensor timestamp. If
        // onImageAvailable already parked a placeholder under this timestamp, its Image moves to
        // the real capture. Otherwise the capture is parked for onImageAvailable to find. For
        // example, an image stamped 5000 that arrives first is stored as a placeholder, and
        // captureStarted(request, 5000) then removes it and calls acquiredImage. All of this runs
        // under cameraStateLock, the lock onImageAvailable also holds.
        synchronized (cameraStateLock) {
            Capture capture = captureMap.get(request);
            BrisariaLogger.d(TAG, "Capture started in captureStarted() with CaptureTAG: " + request.getTag());
            if(capture == null) {
                BrisariaLogger.d(TAG, "Capture is null in captureStarted() for timestamp: " + timestamp + ", removed due to dropped frames?");
                return;
            }
            BrisariaLogger.d(TAG, "capture started for timestamp: " + timestamp + ", " + (System.currentTimeMillis() - capture.getCreatedAt()) + ", ms since trigger");
            Capture imageCapture = timestampMap.remove(timestamp);
            if(imageCapture != null) {
                acquiredImage(capture, (Image)imageCapture.getData(), timestamp);
            } else {
                BrisariaLogger.d(TAG, "added " + timestamp + " to timestamp map, size: " + timestampMap.size());
                timestampMap.put(timestamp, capture);
            }
            setCaptureProperties(capture);
            if(configuration.isShutterSound()) {
                mediaActionSound.play(MediaActionSound.SHUTTER_CLICK);
            }
            internalOnCaptureStarted(capture);
        }
    }

    /**
     * Only logs partial results; no pairing or dispatch depends on it.
     */
    public void captureProgressed(CaptureRequest request, CaptureResult result) {
        BrisariaLogger.d(TAG, "capture progressed for frame: " + result.getFrameNumber());
    }

    // Callback when a capture is completed
    public void captureCompleted(CaptureRequest request, TotalCaptureResult result) {
        // A null result still removes the request from captureMap before returning, so no settings
        // are recorded and this capture is never dispatched from here.
        if(result == null) {
            BrisariaLogger.d(TAG, "TotalCaptureResult is null");
            synchronized (cameraStateLock) {
                captureMap.remove(request);
            }
            return;
        }
        BrisariaLogger.d(TAG, "captureCompleted for frame " + result.getFrameNumber());
        Capture capture;
        synchronized (cameraStateLock) {
            capture = captureMap.remove(request);
        }
        if(capture == null) {
            BrisariaLogger.d(TAG, "Could not find capture for frame number " + result.getFrameNumber() + ", removed due to dropped images?");
            return;
        }

        synchronized (cameraStateLock) {
            BrisariaLogger.d(TAG, "capture completed for frame number: " + result.getFrameNumber() + ", imageId: " + capture.getId()+ ", " + (System.currentTimeMillis() - capture.getProperties().getTimeOfCapture()) + " ms to capture. " + captureMap.size());
            BrisariaLogger.d(TAG, "JPEG orientation: " + result.get(CaptureResult.JPEG_ORIENTATION) + ", JPEG thumbnailsize: " + result.get(CaptureResult.JPEG_THUMBNAIL_SIZE) + " (" + result.get(CaptureResult.JPEG_THUMBNAIL_QUALITY) + "), JPEG quality: " + result.get(CaptureResult.JPEG_QUALITY) + ", CaptureTAG: " + request.getTag());
            // Copies the requested settings, then overwrites AF mode, AWB mode and focus distance
            // with what the camera reported; a missing focus distance is stored as -1, which
            // differs from any distance the camera reports, since those are zero or more.
            CaptureSettings captureSettings = new CaptureSettings(capture.getSettings());
            Integer afMode, awbMode;
            if(result != null) {
                afMode = result.get(CaptureResult.CONTROL_AF_MODE);
                if(afMode != null) {
                    captureSettings.setAFMode(CaptureSettings.AFMode.getAFMode(afMode));
                }

                awbMode = result.get(CaptureResult.CONTROL_AWB_MODE);
                if(awbMode != null) {
                    captureSettings.setAWBMode(CaptureSettings.AWBMode.getAWBMode(awbMode));
                }
                Float focusDistance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
                if (focusDistance != null) {
                    captureSettings.setFocusDistance(focusDistance);
                } else {
                    captureSettings.setFocusDistance(-1f);
                }
            }
            // Recording these settings is one of the conditions dispatchIfDone checks, so this
            // step can release a capture whose image already arrived.
            capture.getProperties().setCaptureSettings(captureSettings);
            try {
                // Submits one extra preview-template request after each completed capture; an
                // access failure here is only logged.
                if(captureSession != null) {
                    captureSession.capture(previewRequestBuilder.build(), previewListener, captureHandler);
                }
            } catch(CameraAccessException e) {
                BrisariaLogger.d(TAG, "Cannot update preview");
            }
            internalOnCaptureCompleted(capture);
            // Either this call or the one in acquiredImage saves the capture, whichever finds both
            // settings and data present.
            dispatchIfDone(capture);
        }
    }

    public void captureFailed(CaptureRequest request, CaptureFailure failure) {
        Capture capture;
        // The capture may be null if the request was already removed, and it is passed on as is;
        // the failure reason code is passed as its decimal string, so 1 becomes "1".
        synchronized (cameraStateLock) {
            capture = captureMap.remove(request);
        }
        BrisariaLogger.d(TAG, "Failure for frame: " + failure.getFrameNumber());
        internalOnCaptureFailed(capture, Integer.toString(failure.getReason()));
    }

    // Create the preview session on the preview surface and the JPEG image reader surface
    private void createCameraPreviewSessionLocked(final CaptureSettings captureSettings) throws CameraException {
        // Needs the device stored by onOpened; without it no session can be built.
        if(device == null) {
            BrisariaLogger.d(TAG, "device = null", Thread.currentThread().getStackTrace());
            throw new CameraException("device = null");
        }
        try {
            synchronized (cameraStateLock) {
                // The texture buffer is sized to previewSize rather than to the view, so the
                // camera streams at the chosen preview size.
                surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                BrisariaLogger.d(TAG, "createCameraPreviewSessionLocked() - Set preview surfacetexture to " + previewSize);
                Surface surface = new Surface(surfaceTexture);
                previewRequestBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

                previewRequestBuilder.addTarget(surface);
                // The session must include both the preview surface and the JPEG reader surface,
                // because any request can target only surfaces configured here; a null handler
                // delivers the session callbacks on the calling thread's looper.
                device.createCaptureSession(Arrays.asList(surface, jpegImageReader.get().getSurface()),
                        new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                                synchronized (cameraStateLock) {
                                    // Rechecked because the device may have been released between
                                    // asking for the session and its configuration.
                                    if(device == null) {
                                        return;
                                    }
                                    try {
                                        setup3AControls(captureSettings, previewRequestBuilder);
                                        cameraCaptureSession.setRepeatingRequest(previewRequestBuilder.build(), previewListener, captureHandler);
                                    } catch (CameraAccessException|IllegalStateException ex) {
                                        ex.printStackTrace();
                                        return;
                                    }
                                    // Set only after the repeating preview request succeeds, so
                                    // startCapture sees a null session until the preview is
                                    // running.
                                    captureSession = cameraCaptureSession;
                                }
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                                // Only logged; captureSession stays null, so later captures return
                                // early.
                                BrisariaLogger.d(TAG, "camera configure failed for " + cameraCaptureSession);
                            }
                        }, null
                );
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
            throw new CameraException(e);
        }
    }

    /**
     * Set up the camera outputs and open the camera with the state callback
     * @param manager
     * @param cameraId
     * @param imageFormat
     */
    private void openCamera(CameraManager manager, String cameraId, int imageFormat, CaptureSettings captureSettings) throws CameraAccessException, InterruptedException {
        BrisariaLogger.d(TAG, "openCamera with id: " + cameraId);

        // The stored preference overrides a resource default; low-res mode sets the max pixel size
        // to 1.2, otherwise to 20.0.
        boolean lowres = preferences.getBoolean("pref_take_lowres_pics", Utils.parseStringResourceAsBoolean(context.getResources(), R.string.take_lowres_pics));
        if (lowres) {
            captureSettings.setMaxPixelSize(1.2f);
        } else {
            captureSettings.setMaxPixelSize(20.0f);
        }
        // The reader must exist before the device opens, because onOpened builds the preview
        // session on its surface straight away.
        setUpCameraOutputs(manager, cameraId, imageFormat, captureSettings);

        // Waits up to 2500 ms for the permit that releaseCamera returns; on timeout the state
        // becomes ERROR and no open is attempted.
        if (!cameraOpenLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
            changeState(State.ERROR, Error.ERROR_CAMERA_TIMEOUT.code);
            return;
        }
        // With a null handler, StateCallback runs on the calling thread's looper; onOpened later
        // moves the state from OPENING to OPENED.
        manager.openCamera(cameraId, stateCallback, null);
        changeState(State.OPENING, 0);
    }

    // Init-capture and setup capture request
    private void startCapture(Capture capture, boolean repeating) throws CameraAccessException {
        // Returns quietly while no session is configured, for example before onConfigured or after
        // the camera closed.
        if(captureSession == null) {
            BrisariaLogger.d(TAG, "CaptureSession is null - camera closed?");
            return;
        }
        CaptureRequest request = createCaptureRequest(capture.getSettings());
        if(request == null) {
            BrisariaLogger.d(TAG, "Could not create capture request - camera closed?");
            return;
        }
        synchronized (cameraStateLock) {
            // Mapped before the request is submitted, so the start callback, which can run on the
            // capture thread at once, can find the Capture.
            captureMap.put(request, capture);
        }

        // A repeating request replaces the preview as the session's repeating request until
        // stopCapture sets the preview back.
        if (repeating) {
            BrisariaLogger.d(TAG, "Setting repeating capture request");
            captureSession.setRepeatingRequest(request, captureCallback, captureHandler);
        } else {
            Size thumbnailSize = request.get(CaptureRequest.JPEG_THUMBNAIL_SIZE);
            BrisariaLogger.d(TAG, "Setting capture request with thumbnail size " + thumbnailSize);
            captureSession.capture(request, captureCallback, captureHandler);
        }
        changeState(State.CAPTURE, 0);
    }

    // Stop capture by going back to the repeating preview request
    private void stopCapture() throws CameraAccessException {
        if(captureSession != null) {
            // Setting the preview again as the repeating request replaces any repeating capture,
            // ending a sequence without stopping the stream.
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), previewListener, captureHandler);
        }
    }

    /**
     * Set up {@code jpegImageReader} with the configured output dimension
     */
    private void setUpCameraOutputs(CameraManager manager, String cameraId, int imageFormat, CaptureSettings captureSettings) throws CameraAccessException {
        final Dimension outputDimension = configuration.getOutputDimension();

        synchronized (cameraStateLock) {
            // Reuses the existing reader when getAndRetain still returns it, taking one more
            // reference; otherwise makes a new one that holds at most 6 images. The listener is
            // set again on every open so image callbacks go to the current captureHandler.
            if (jpegImageReader == null || jpegImageReader.getAndRetain() == null) {
                jpegImageReader = new RefCountedAutoCloseable<>(
                        ImageReader.newInstance(outputDimension.getWidth(), outputDimension.getHeight(), imageFormat, 6));
            }
            jpegImageReader.get().setOnImageAvailableListener(this, captureHandler);
        }
    }

    /**
     * Camera device state callbacks
     */
    private class StateCallback extends CameraDevice.StateCallback {
        @Override
        public void onOpened(CameraDevice camera) {
            BrisariaLogger.d(TAG, "onOpened() for " + camera.getId() + " state=" + getState());
            // The device is stored and the state set to OPENED first, because internalStartPreview
            // builds a session only in the OPENED state and needs the device to do it.
            synchronized (cameraStateLock) {
                device = camera;
                changeState(State.OPENED, 0);
                internalStartPreview(preview);
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            BrisariaLogger.d(TAG, "onDisconnected() for " + camera.getId());
            // Each end-of-life callback releases the camera only if its ID matches the stored
            // device, then reports the state; disconnect and close pass -1 as the code, and
            // onError passes the camera error code.
            releaseCamera(camera.getId());
            changeState(State.DISCONNECTED, -1);
        }

        @Override
        public void onClosed(CameraDevice camera) {
            BrisariaLogger.d(TAG, "onClosed() for " + camera.getId());
            releaseCamera(camera.getId());

            changeState(State.CLOSED, -1);
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            BrisariaLogger.d(TAG, "onError: " + error);
            releaseCamera(camera.getId());
            changeState(State.ERROR,  error);
        }
    }

    // Background thread for capture callbacks and the image reader
    private void startCaptureThread() {
        // A second call while the thread exists only logs; the handler is set under
        // cameraStateLock because other methods read it while holding that lock.
        if(captureThread == null) {
            captureThread = new HandlerThread("ImageCapture");
            captureThread.start();
            synchronized (cameraStateLock) {
                captureHandler = new Handler(captureThread.getLooper());
            }
        } else {
            BrisariaLogger.d(TAG, "Capture thread already exist.");
        }
    }

    private void stopCaptureThread() {
        if(captureThread == null) {
            return;
        }
        // quitSafely lets messages already due run first and join waits for the thread to end, so
        // the fields are cleared only afterwards; if the join is interrupted, both fields stay
        // set.
        captureThread.quitSafely();
        try {
            captureThread.join();
            captureThread = null;
            synchronized (cameraStateLock) {
                captureHandler = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void destroy() {
        // The camera is closed first, then the shutter sound is released, then the base class is
        // destroyed.
        close();
        mediaActionSound.release();
        super.destroy();
    }

    @Override
    public void readConfiguration(SharedPreferences preferences) {
        internalReadConfiguration(preferences);
        // Focus mode gets a default only when the preferences left none, while the AWB default is
        // applied on every read.
        if(configuration.getFocusMode() == null) {
            setDefaultFocusMode();
        }
        setDefaultAWBMode();
    }

    @Override
    protected boolean internalStartPreview(TextureView view) {
        // The preview session is only started once the camera is opened
        BrisariaLogger.d(TAG, "internalStartPreview(), state=" + getState());
        try {
            // Only the OPENED state builds a session, and only if shallStartPreview agrees; any
            // other state returns false, and onOpened calls this again once the camera is open.
            switch (getState()) {
                case OPENED:
                    if (shallStartPreview()) {
                        createCameraPreviewSessionLocked(captureSettings);
                        return true;
                    }
            }
        } catch (CameraException e) {
            // A session setup failure becomes an ERROR state and a false result instead of an
            // exception.
            changeState(State.ERROR, Error.ERROR_STARTING_PREVIEW.code);
        }
        return false;
    }

    @Override
    protected boolean internalStopPreview() throws CameraException {
        try {
            // Returns true only when the base class stops the preview and a session exists to stop
            // repeating; access and state errors are rethrown as CameraException.
            if (super.internalStopPreview()) {
                // Only if a session exists
                if(captureSession != null) {
                    captureSession.stopRepeating();
                    return true;
                }
            }
        } catch (CameraAccessException e) {
            throw new CameraException(e);
        } catch (IllegalStateException e) {
            throw new CameraException(e);
        }
        return false;
    }

    @Override
    protected void internalStartSequence(Capture triggerCapture) throws CameraException {
        try {
            // true makes the trigger capture a repeating request until internalStopSequence
            // restores the preview.
            startCapture(triggerCapture, true);
        } catch (CameraAccessException e) {
            throw new CameraException(e);
        }
    }

    @Override
    protected void internalStopSequence() throws CameraException {
        try {
            stopCapture();
        } catch (CameraAccessException e) {
            throw new CameraException(e);
        }
    }

    @Override
    protected void internalCapture(Capture triggerCapture) throws CameraException {
        try {
            // A single still shot; IllegalArgumentException is also wrapped, which the session
            // throws for requests it rejects.
            startCapture(triggerCapture, false);
        } catch (CameraAccessException e) {
            throw new CameraException(e);
        } catch (IllegalStateException e) {
            throw new CameraException(e);
        } catch (IllegalArgumentException e) {
            throw new CameraException(e);
        }
    }

    @Override
    protected void updateStatus() {
        status = phoneStatus.getStatus();
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        synchronized (cameraStateLock) {
            // A null from getAndRetain means the reader was already closed; otherwise a reference
            // is taken before the reader is used.
            if(jpegImageReader == null || jpegImageReader.getAndRetain() == null) {
                BrisariaLogger.d(TAG, "Paused the activity before we could save the image, ImageReader already closed.");
                return;
            }
            try {
                Image image;
                // Drains every queued image in one callback; each is paired by sensor timestamp
                // with a started capture, or parked as a placeholder until captureStarted arrives.
                while ((image = jpegImageReader.get().acquireNextImage()) != null) {
                    long timeStamp = image.getTimestamp();
                    Capture capture = timestampMap.remove(timeStamp);
                    if(capture == null) {
                        captureNotStarted(image, timeStamp);
                    } else {
                        acquiredImage(capture, image, timeStamp);
                    }
                }
            } catch (IllegalStateException e) {
                // Too many images queued; recover by dropping the images.
                BrisariaLogger.d(TAG, "Too many images queued for saving, dropping image (" + e.getMessage() + ")");
                // acquireNextImage throws IllegalStateException once all 6 of the reader's images
                // are held. All pending pairings are dropped at once, so captures in flight are
                // not saved, and the device goes to ERROR.
                timestampMap.clear();
                captureMap.clear();
                checkReleaseLock(CaptureState.DROPPED);

                changeState(State.ERROR, Error.ERROR_DROPPED.code);
            }
        }
    }

    private void captureNotStarted(Image image, long timestamp) {
        // The placeholder gets fresh settings from the configuration only so it can carry the
        // Image; captureStarted takes just its data and keeps the real Capture.
        Capture imageCapture = new Capture(getConfiguration().createCaptureSettings(), this);
        imageCapture.setData(image);
        timestampMap.put(timestamp, imageCapture);
        BrisariaLogger.d(TAG, "Could not find capture for image with timestamp: " + timestamp + ", adding to map, size: " + timestampMap.size());
    }

    private void acquiredImage(Capture capture, Image image, long timestamp) {
        BrisariaLogger.d(TAG, "Acquired image with timestamp: " + timestamp + ", " + (System.currentTimeMillis() - capture.getCreatedAt()) + " ms since trigger");
        // The base class is notified before the data is set; dispatchIfDone then saves only if
        // captureCompleted has already recorded the settings.
        super.internalOnImageAvailable(capture);
        capture.setData(image);
        dispatchIfDone(capture);
    }

    private boolean dispatchIfDone(Capture capture) {
        BrisariaLogger.d(TAG, String.format("dispatchIfDone %s, bytes=%s", capture.getId(), capture.getData()));
        // Three conditions must all hold: settings recorded by captureCompleted, image data set by
        // acquiredImage, and not yet saved. The saved flag is set before dispatch, so the second
        // caller cannot save the same capture twice.
        if (capture.getProperties().getCaptureSettings() != null && capture.getData() != null && !capture.isSaved()) {
            capture.setSaved(true);
            Image image = (Image)capture.getData();
            ImageFileSaver fileSaver =  new ImageFileSaver(capture, image, capture.createFile(), jpegImageReader, listeners);
            // Each dispatch gets its own pool; shutdown lets the one queued saver finish and then
            // ends the pool's threads.
            ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(4);
            pool.execute(fileSaver);
            pool.shutdown();
            return true;
        }
        BrisariaLogger.d(TAG, String.format("Not dispatching for capture %s, data=%s, saved=%s, settings=%s", capture.getId(), capture.getData(), capture.isSaved(), capture.getSettings()));
        return false;
    }
}
