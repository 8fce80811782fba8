/*
 * Creates and caches one shared phone CaptureDevice. The backend is chosen from the external flag,
 * the platform API level and a force-legacy preference. init must run first with a non-null
 * activity and preferences, and getInstance and createCaptureDevice check this. getInstance
 * rebuilds the cached device when the chosen implementation differs from the one recorded on the
 * previous call. createBuiltinCaptureDevice registers the result with DeviceManager under its name
 * and then reads its configuration.
 */
package app.brisaria.android.capture;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;

import app.brisaria.R;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.camera.CameraException;
import app.brisaria.android.camera.legacy.CameraCaptureDevice;
import app.brisaria.android.camera2.capture.Camera2CaptureDevice;

public class CaptureDeviceFactory {

    public static final String PHONE = "phone";
    private static CaptureDevice device = null;
    private static CaptureDevice.Implementation requestedImplementation = null;
    private static SharedPreferences preferences;
    private static Activity activity;

    private final static String TAG = CaptureDeviceFactory.class.getCanonicalName();
    /**
     * When set, checkImplementation returns LG360 regardless of API level or preference.
     */
    private static boolean useExternal = false;

    public static void setUseExternal (boolean flag) {
        useExternal = flag;
    }

    /**
     * init stores the activity and preferences that getInstance needs. The same instance is then
     * added to DeviceManager before its configuration is read.
     */
    public static void createBuiltinCaptureDevice(Activity activity, SharedPreferences settings) throws CameraException {
        init(activity, settings);
        CaptureDevice device = CaptureDeviceFactory.getInstance();
        DeviceManager.getInstance().addDevice(device.getName(), device, settings);
        DeviceManager.getInstance().readConfiguration(device);
        BrisariaLogger.d(TAG, "Created builtin capture device " + device.getImplementation());
    }

    public static void init(Activity activity, SharedPreferences settings) {
        // Both arguments are checked before either is stored, so a rejected call leaves the
        // earlier state unchanged.
        if (activity == null || settings == null) {
            throw new IllegalArgumentException("Argument is null: " + activity + ", " + settings);
        }
        preferences = settings;
        CaptureDeviceFactory.activity = activity;
    }

    /**
     * Decision order: the external flag first, then CAMERA2 only on API 21 or higher when legacy
     * is not forced. The preference default comes from a string resource parsed by
     * Boolean.parseBoolean, so any text except "true" (any case) means false. Example: API 19 with
     * the preference false yields LEGACY_CAM.
     */
    private static CaptureDevice.Implementation checkImplementation() {

        if (useExternal) return CaptureDevice.Implementation.LG360;

        boolean forceLegacyCameraAPI = preferences.getBoolean(
                "pref_key_force_legacy_camera_api",
                Boolean.parseBoolean(activity.getString(R.string.pref_key_force_legacy_camera_api_default)));

        if (Build.VERSION.SDK_INT >= 21 && !forceLegacyCameraAPI) {
            return CaptureDevice.Implementation.CAMERA2;
        }
        return CaptureDevice.Implementation.LEGACY_CAM;
    }

    /**
     * On the first call device is null and a new one is built. Later calls replace it when
     * checkImplementation now differs from requestedImplementation, for example after the
     * force-legacy preference flips from false to true.
     */
    public static CaptureDevice getInstance() throws CameraException {
        assertInit();
        if (device == null) {
            device = createCaptureDevice(checkImplementation(), PHONE);
        } else if (requestedImplementation != checkImplementation()) {
            device = createCaptureDevice(checkImplementation(), PHONE);
        }
        // Recorded after any rebuild so the next call can detect a change of choice.
        requestedImplementation = checkImplementation();
        return device;
    }

    private static void assertInit() {
        if (activity == null || preferences == null) {
            throw new IllegalArgumentException("Init not called");
        }
    }

    public static CaptureDevice createCaptureDevice(CaptureDevice.Implementation implementation, String specification) throws CameraException {


        assertInit();

        if (implementation == null) {
            throw new IllegalArgumentException("Null implementation");
        }

        CaptureDevice captureDevice = null;

        switch (implementation) {

            case LEGACY_CAM:
                captureDevice = new CameraCaptureDevice(activity, preferences);
                break;

            case CAMERA2:
                // Throwing below API 21 sends old platforms into the catch. Any exception from the
                // Camera2 constructor also falls back to the legacy device, so a CAMERA2 request
                // yields a legacy device unless that constructor also throws.
                try {
                    if (Build.VERSION.SDK_INT < 21) {
                        throw new Exception("SDK version = " + Build.VERSION.SDK_INT);
                    }
                    captureDevice = new Camera2CaptureDevice(activity);
                } catch (Exception e) {
                    BrisariaLogger.e(TAG, "Camera2 implementation requested, but not supported. Auto-switching to legacy.", e);
                    captureDevice = new CameraCaptureDevice(activity, preferences);
                }
                break;

            // Reached for LG360, so that implementation is rejected here with
            // IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid implementation " + implementation.name());
        }
        return captureDevice;
    }

}
