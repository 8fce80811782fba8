package app.brisaria.android.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.brisaria.sdk.login.MAPLoginManager;
import com.brisaria.sdk.user.MAPUser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import app.brisaria.R;
import app.brisaria.android.account.BrisariaAccountManager;
import app.brisaria.android.StorageUtils;
import app.brisaria.android.capture.CaptureDeviceFactory;
import app.brisaria.android.capture.DeviceManager;

/**
 * The world around the camera screen in tests: a signed-in user, the granted permissions, the
 * host's battery, GPS and camera, and a clean process (no capture device yet).
 */
public final class CameraScreen {

    public static final String USER_KEY = "capture-user-key";
    public static final String LEGACY_DEVICE = "LEGACY_CAM_0";

    private CameraScreen() {
    }

    /** Signs a user in the way the app keeps it: the system account and the SDK's current user. */
    public static void signIn() {
        ReflectionHelpers.setStaticField(BrisariaAccountManager.class, "instance", null);
        Application app = RuntimeEnvironment.getApplication();
        AccountManager accountManager = AccountManager.get(app);
        Account account = new Account("capturer", "com.brisaria");
        accountManager.addAccountExplicitly(account, "secret", null);
        accountManager.setUserData(account, "PARAM_USERNAME", "capturer");
        accountManager.setUserData(account, "PARAM_USER_UUID", USER_KEY);
        MAPLoginManager.getInstance().setCurrentUser(app, new MAPUser("capturer", USER_KEY, "token"));
    }

    /**
     * Permissions granted, the legacy camera API chosen, a charged battery, GPS on (network off),
     * and no capture device left from an earlier test.
     */
    public static void prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_key_force_legacy_camera_api", true).commit();
        battery(80);
        LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SensorManager sensorManager = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        DeviceManager.getInstance().getDevices().clear();
        DeviceManager.getInstance().getDevicePreferences().clear();
        ReflectionHelpers.setStaticField(CaptureDeviceFactory.class, "device", null);
        ReflectionHelpers.setField(StorageUtils.getInstance(), "bestPath", null);
    }

    /** The host's battery at the given percent, 30 °C. */
    public static void battery(int percent) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
    }

    /** The intent TabbedMainActivity.startCamera sends. */
    public static Intent cameraIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .putExtra(CameraActivity.DEVICE_NAME, LEGACY_DEVICE);
    }

    /**
     * The phone lies flat and the magnetic north is the given degrees to the left of its top edge
     * (the compass reads that azimuth): gravity along z, a 20 uT horizontal field plus a vertical
     * part.
     */
    public static void compass(double azimuthDegrees) {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Application.SENSOR_SERVICE);
        double a = Math.toRadians(azimuthDegrees);
        float[] gravity = {0f, 0f, 9.81f};
        float[] field = {(float) (-20 * Math.sin(a)), (float) (20 * Math.cos(a)), -40f};
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, gravity).build(), accelerometer);
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(magnetometer, field).build(), magnetometer);
    }

    /** A GPS fix from the host's location manager, a second after the previous one. */
    public static Location fix(double lat, double lon, float accuracy) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(12);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Application.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);
        ShadowLooper.idleMainLooper();
        return location;
    }

    /** Waits up to 10 s for the condition, running the main looper meanwhile. */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Lets the app's threads and the main looper run for the given time. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Draws the activity's window into target/screens/<name>.png. */
    public static void png(android.app.Activity activity, String name) throws java.io.IOException {
        android.view.View view = activity.getWindow().getDecorView();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        java.io.File file = new java.io.File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public static String text(android.app.Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    static final int SPLASH = R.id.camera_status_splash;
}
