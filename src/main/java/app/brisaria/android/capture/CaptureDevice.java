/*
 * Defines what a camera backend provides: opening against a preview TextureView with a
 * StateListener that receives State changes and an int error, starting and stopping preview,
 * single captures or sequences, and per-capture progress sent to CaptureListeners. The nested Mode
 * and Error enums pair constants with integer codes. Each has a linear lookup from code back to
 * constant that returns null on no match.
 */
package app.brisaria.android.capture;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.TextureView;

import app.brisaria.android.activity.CameraActivity;
import app.brisaria.android.camera.CameraException;
import app.brisaria.android.camera.Profiler;

public interface CaptureDevice {

    /**
     * The backends that CaptureDeviceFactory chooses between.
     */
    enum Implementation {
        LEGACY_CAM,
        CAMERA2,
        LG360 // external device
    }

    /**
     * value is the integer code; autoMode is true for TIME and DISTANCE and false for MANUAL.
     */
    enum Mode {
        MANUAL(1,false),
        TIME(2, true),
        DISTANCE(3, true);

        public final int value;
        public final boolean autoMode;

        Mode(int value, boolean autoMode) {
            this.value = value;
            this.autoMode = autoMode;
        }

        /**
         * Scans all three modes; an unknown value such as 0 or 4 returns null, so callers must
         * handle a missing mode.
         */
        public static Mode getMode(int value) {
            for (Mode mode : Mode.values()) {
                if (mode.value == value) {
                    return mode;
                }
            }
            return null;
        }
    }

    enum State {
        CREATED,
        CLOSED,
        OPENING,
        OPENED,
        CAPTURE,
        ERROR,
        DISCONNECTED,
        DESTROYED
    }

    /**
     * The codes form two ranges, 1 to 5 and 99 to 103, and declaration order differs from code
     * order. Only values() iteration sees that order; getError matches on code.
     */
    enum Error {
        ERROR_CAMERA_DEVICE(4),
        ERROR_CAMERA_DISABLED(3),
        ERROR_CAMERA_IN_USE(1),
        ERROR_CAMERA_SERVICE(5),
        ERROR_MAX_CAMERAS_IN_USE(2),


        ERROR_OPENING_CAMERA(99),
        ERROR_STARTING_PREVIEW(100),
        ERROR_CAMERA_TIMEOUT(101),
        ERROR_INTERRUPTED(102),
        ERROR_DROPPED(103);


        public final int code;

        Error(int code){
            this.code = code;
        }

        /**
         * Returns null for any code outside both ranges, for example 0, 6 or 98.
         */
        public static Error getError(int code){
            for (Error error: Error.values()) {
                if(code == error.code){
                    return error;
                }
            }
            return null;
        }
    }

    String getName();

    String getError();

    String getWarning();

    State getState();

    /**
     * Get current Dimension used for Preview surface
     */
    Dimension getPreviewSize();

    Implementation getImplementation();

    CaptureProperties getCaptureProperties();

    @Deprecated
    void setPictureRotation(int rotation);

    void updateDeviceRotation(int resolution);

    void addCaptureListener(CaptureListener listener);

    void removeCaptureListener(CaptureListener listener);

    @Deprecated
    void setCameraActivity(CameraActivity c);

    void openCamera(Context context, TextureView preview, StateListener listener, int targetLongSide, CaptureSettings settings);

    void startPreview(TextureView preview) throws CameraException;

    void stopPreview() throws CameraException;

    void close();

    Capture capture(String id) throws CameraException;

    void startSequence(CaptureProperties props) throws CameraException;

    void stopSequence() throws CameraException;

    Configuration getConfiguration();

    void readConfiguration(SharedPreferences settings);

    /**
     * Wait until capture reaches at least state
     */
    void wait(Capture c, CaptureState state, int timeoutMillis);

    void destroy();

    boolean needsFileSync();

    Profiler getProfiler();

    public interface StateListener {
        void onStateChanged(CaptureDevice device, State newState, int error);
    }

    /**
     * Progress callbacks for a single Capture: start, completion, image availability and saving,
     * plus separate failure paths for capturing and for saving.
     */
    interface CaptureListener {
        void onCaptureStarted(Capture capture);
        void onCaptureFailed(Capture capture, String message);
        void onCaptureCompleted(Capture capture);
        void onImageAvailable(Capture capture);
        void onSaveFailed(Capture capture, Exception error);
        void onImageSaved(Capture capture);
    }

    Status getStatus();
}
