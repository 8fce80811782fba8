/*
 * Drives CameraActivity under Robolectric with the legacy camera, a signed-in account and
 * simulated GPS, compass and battery, then checks what lands on disk: JPEGs in a sequence folder
 * under the device folder, with a GPX track beside them. Each test stores a capture mode in the
 * preferences before startCamera builds the activity. tearDown takes down whatever controller the
 * test left, so every test must set it. The helpers read the results back: sequence finds the
 * folder, jpegs lists its pictures, gpx and gpxPoints parse its track, and shootManually taps
 * until one more picture is counted.
 */
package app.brisaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.brisaria.R;
import app.brisaria.android.StorageUtils;
import app.brisaria.android.capture.Capture;
import app.brisaria.android.capture.CaptureDevice;
import app.brisaria.android.capture.DeviceManager;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @Before
    public void setUp() {
        CameraScreen.signIn();
        CameraScreen.prepareDevice();
    }

    /**
     * Stores the mode's int value under the capture-mode key; commit writes it synchronously, and
     * each test calls it before startCamera builds the screen.
     */
    private static void mode(CaptureDevice.Mode mode) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("current_capture_mode", mode.value).commit();
    }

    /**
     * Set by startCamera or directly by a test; tearDown dereferences it, so a test that never
     * builds an activity would fail there with a NullPointerException.
     */
    private ActivityController<CameraActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * setup() runs create, start and resume with the intent naming the legacy device, so the
     * activity is on screen when returned.
     */
    private CameraActivity startCamera() {
        controller = Robolectric.buildActivity(CameraActivity.class, CameraScreen.cameraIntent()).setup();
        CameraActivity activity = controller.get();
        return activity;
    }

    /** The one sequence folder <base>/<device>/<date>/ and its files. */
    private static File sequence(Activity activity) {
        File device = new File(StorageUtils.getInstance().getDefaultImageStoragePath(activity), CameraScreen.LEGACY_DEVICE);
        File[] sequences = device.listFiles(File::isDirectory);
        // Null when the device folder is missing or has no subfolders; with several folders it
        // takes the last one listFiles returns, an order the platform doesn't fix.
        return sequences == null || sequences.length == 0 ? null : sequences[sequences.length - 1];
    }

    private static List<File> jpegs(Activity activity) {
        File sequence = sequence(activity);
        List<File> files = new ArrayList<>();
        if (sequence != null) {
            files.addAll(Arrays.asList(sequence.listFiles((d, n) -> n.endsWith(".jpg"))));
            // sort(null) uses File's natural order, comparing path names, so callers can index the
            // pictures by position.
            files.sort(null);
        }
        return files;
    }

    /** The sequence's GPX file <folder>/<folder name>.gpx. */
    private static Document gpx(Activity activity) throws Exception {
        File sequence = sequence(activity);
        // Throws when there is no sequence yet, or when the file is missing or not yet well-formed
        // XML; gpxHasPoint turns that into false.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(sequence, sequence.getName() + ".gpx"));
    }

    private static List<double[]> gpxPoints(Activity activity) throws Exception {
        NodeList points = gpx(activity).getElementsByTagName("trkpt");
        List<double[]> latLons = new ArrayList<>();
        for (int i = 0; i < points.getLength(); i++) {
            Element point = (Element) points.item(i);
            // Each trkpt becomes {lat, lon}, parsed from its attributes, in document order.
            latLons.add(new double[]{Double.parseDouble(point.getAttribute("lat")), Double.parseDouble(point.getAttribute("lon"))});
        }
        return latLons;
    }

    private static boolean gpxHasPoint(Activity activity) {
        // Used as a wait condition, so any failure to read the track counts as not ready instead
        // of failing the test.
        try {
            return sequence(activity) != null && !gpxPoints(activity).isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    private static void assertExifAt(File jpeg, double lat, double lon, double direction) throws Exception {
        ExifInterface exif = new ExifInterface(jpeg.getAbsolutePath());
        float[] latLon = new float[2];
        // getLatLong returns false when the GPS tags are absent, and the failure message then
        // names the file.
        assertTrue(jpeg + " has GPS", exif.getLatLong(latLon));
        // The position comes back as a float, hence the 1e-5 degree tolerance.
        assertEquals(lat, latLon[0], 1e-5);
        assertEquals(lon, latLon[1], 1e-5);
        // The -1 default makes a missing direction tag fail; the heading itself must match
        // exactly.
        assertEquals(direction, exif.getAttributeDouble(ExifInterface.TAG_GPS_IMG_DIRECTION, -1), 0.0);
    }

    /**
     * Taps the shutter for one more picture. The first tap of a screen opens the sequence, and a
     * shot needs its GPX track to have begun, so that tap may only bring the camera error message.
     */
    private static void shootManually(CameraActivity activity) throws InterruptedException {
        ViewFlipper button = activity.findViewById(R.id.camera_automode_button_switcher);
        // Counted before tapping, so success means exactly one more file.
        int before = jpegs(activity).size();
        String refused = activity.getString(R.string.camera_exception);
        button.getCurrentView().performClick();
        // Waits until the track has a point and either a new JPEG exists or the splash shows the
        // refusal; await gives up after ten seconds without failing, so a timeout only shows in
        // the checks that follow.
        CameraScreen.await(() -> gpxHasPoint(activity)
                && (jpegs(activity).size() > before || refused.equals(CameraScreen.text(activity, CameraScreen.SPLASH))));
        // No new file means the first tap was refused, so tap once more now that the track has
        // begun.
        if (jpegs(activity).size() == before) {
            button.getCurrentView().performClick();
        }
        // The on-screen image counter reaching before + 1 marks the shot as recorded.
        CameraScreen.await(() -> String.valueOf(before + 1).equals(CameraScreen.text(activity, R.id.status_sequence_images_label)));
    }

    @Test
    public void manualShotMakesASequenceWithGpsTaggedJpegAndGpxTrack() throws Exception {
        mode(CaptureDevice.Mode.MANUAL);
        CameraActivity activity = startCamera();
        CameraScreen.compass(30);
        CameraScreen.fix(55.6050, 13.0038, 4f);
        ViewFlipper button = activity.findViewById(R.id.camera_automode_button_switcher);
        // In manual mode the switcher shows the manual shutter before any shot.
        assertEquals(CameraActivity.CaptureButton.MANUAL.ordinal(), button.getDisplayedChild());

        shootManually(activity);

        List<File> jpegs = jpegs(activity);
        assertEquals(1, jpegs.size());
        // compass 30° on the phone's top edge: the back camera, in landscape, looks 120°
        assertExifAt(jpegs.get(0), 55.6050, 13.0038, 120);
        assertEquals("1", CameraScreen.text(activity, R.id.status_sequence_images_label));
        ImageView exit = activity.findViewById(R.id.ic_cameraui_exit);
        // Waits for the exit button to replace its review icon with another drawable, so the
        // assertion below doesn't race that update.
        CameraScreen.await(() -> exit.getDrawable() != null && shadowOf(exit.getDrawable()).getCreatedFromResId() != R.drawable.ic_review);
        assertNotEquals("the exit shows the picture", R.drawable.ic_review, shadowOf(exit.getDrawable()).getCreatedFromResId());
        Document gpx = gpx(activity);
        // The track's name is the account's user name set by CameraScreen.signIn, and the user key
        // and device id are written as extension elements.
        assertEquals("capturer", gpx.getElementsByTagName("name").item(0).getTextContent());
        assertEquals(CameraScreen.USER_KEY, gpx.getElementsByTagName("brisaria:MAPSettingsUserKey").item(0).getTextContent());
        assertEquals(CameraScreen.LEGACY_DEVICE, gpx.getElementsByTagName("brisaria:MAPDeviceUUID").item(0).getTextContent());
        // Only one fix was given, so every point, however many were logged, must carry its exact
        // coordinates.
        for (double[] point : gpxPoints(activity)) {
            assertEquals(55.6050, point[0], 1e-9);
            assertEquals(13.0038, point[1], 1e-9);
        }
        // held up in landscape, the picture is turned by the camera sensor's 90° mount
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Gravity along x means the phone stands on its side.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{9.81f, 0f, 0f}).build(), accelerometer);
        // Reads the rotation from the first device DeviceManager holds; prepareDevice cleared the
        // map, so it is the device this screen created.
        assertEquals(90, DeviceManager.getInstance().getDevices().values().iterator().next().getConfiguration().getPictureRotation());
    }

    /** A picture that can't be written, here because its sequence folder is gone, is reported. */
    @Test
    public void aPictureThatCannotBeSavedIsReported() throws Exception {
        mode(CaptureDevice.Mode.MANUAL);
        CameraActivity activity = startCamera();
        String failed = activity.getString(R.string.image_save_failed);
        CameraScreen.fix(55.6050, 13.0038, 4f);
        // One real shot first, so the sequence folder exists to be broken.
        shootManually(activity);
        File sequence = sequence(activity);
        // Empties the folder, because delete fails on a non-empty directory, then puts a plain
        // file with the same name in its place so the next picture has no folder to go into.
        for (File file : sequence.listFiles()) {
            assertTrue(file.delete());
        }
        assertTrue(sequence.delete() && sequence.createNewFile());
        ViewFlipper button = activity.findViewById(R.id.camera_automode_button_switcher);
        button.getCurrentView().performClick();
        // The splash must show the save-failed message.
        CameraScreen.await(() -> failed.equals(CameraScreen.text(activity, CameraScreen.SPLASH)));
        assertEquals(failed, CameraScreen.text(activity, CameraScreen.SPLASH));
    }

    @Test
    public void theCameraKeyShootsLikeTheShutter() throws Exception {
        mode(CaptureDevice.Mode.MANUAL);
        CameraActivity activity = startCamera();
        CameraScreen.fix(55.6050, 13.0038, 4f);
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA);
        activity.dispatchKeyEvent(key);
        // As with the shutter, the first press may be refused until the track has a point, so a
        // second press follows when no JPEG exists yet.
        CameraScreen.await(() -> gpxHasPoint(activity));
        if (jpegs(activity).isEmpty()) {
            activity.dispatchKeyEvent(key);
        }
        CameraScreen.await(() -> "1".equals(CameraScreen.text(activity, R.id.status_sequence_images_label)));
        // The second picture comes from the on-screen shutter, so both inputs add to the same
        // sequence.
        shootManually(activity);
        assertEquals(2, jpegs(activity).size());
    }

    @Test
    public void timedSequenceShootsAtTheIntervalUntilStopped() throws Exception {
        mode(CaptureDevice.Mode.TIME);
        // Distance mode off leaves the delay setting to pace the shots.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_key_distance_mode", false).putInt("pref_key_sequence_centi_delay", 10).commit();
        CameraActivity activity = startCamera();
        CameraScreen.compass(30);
        double[][] fixes = {{55.6050, 13.0038}, {55.6052, 13.0040}, {55.6054, 13.0042}};
        CameraScreen.fix(fixes[0][0], fixes[0][1], 4f);
        ViewFlipper button = activity.findViewById(R.id.camera_automode_button_switcher);
        // Timed mode shows a start button; tapping it swaps in stop.
        assertEquals(CameraActivity.CaptureButton.START.ordinal(), button.getDisplayedChild());

        button.getCurrentView().performClick();
        assertEquals(CameraActivity.CaptureButton.STOP.ordinal(), button.getDisplayedChild());
        // Feeds the next fix only once at least i pictures exist, so each of the first two
        // positions gets a shot: fix 1 after one picture, fix 2 after two.
        for (int i = 1; i < fixes.length; i++) {
            final int shots = i;
            CameraScreen.await(() -> jpegs(activity).size() >= shots);
            CameraScreen.fix(fixes[i][0], fixes[i][1], 4f);
        }
        // The last position gets its picture too before stop is tapped.
        CameraScreen.await(() -> jpegs(activity).size() >= fixes.length);
        button.getCurrentView().performClick();
        assertEquals(CameraActivity.CaptureButton.START.ordinal(), button.getDisplayedChild());
        int taken = jpegs(activity).size();
        // After stop, 1.5 s is longer than the interval between pictures, so a loop still running
        // would have added a file.
        CameraScreen.settle(1500);
        assertEquals("stop ends the loop", taken, jpegs(activity).size());

        // one sequence; each picture where the phone was when it was taken, a second apart
        assertEquals(1, sequence(activity).getParentFile().listFiles(File::isDirectory).length);
        List<File> jpegs = jpegs(activity);
        SimpleDateFormat names = new SimpleDateFormat(Capture.captureDateFormatString);
        int fix = 0;
        for (int i = 0; i < jpegs.size(); i++) {
            ExifInterface exif = new ExifInterface(jpegs.get(i).getAbsolutePath());
            float[] latLon = new float[2];
            assertTrue(exif.getLatLong(latLon));
            // fix only moves forward: it skips fixes whose latitude differs by more than 1e-5 and
            // stops at the last one. With pictures at fixes 0, 0, 1, 2 it reads 0, 0, 1, 2; a
            // picture from an earlier fix after a later one would then fail the check below.
            while (fix < fixes.length - 1 && Math.abs(latLon[0] - fixes[fix][0]) > 1e-5) {
                fix++;
            }
            assertExifAt(jpegs.get(i), fixes[fix][0], fixes[fix][1], 120);
            if (i > 0) {
                // Picture names are capture times in Capture's date format, so their difference is
                // the interval in milliseconds; 900 leaves slack below one second.
                long interval = names.parse(jpegs.get(i).getName()).getTime() - names.parse(jpegs.get(i - 1).getName()).getTime();
                assertTrue("interval " + interval, interval >= 900);
            }
        }
        // fix ends at 2 only if the final picture has the third position.
        assertEquals("the last picture is at the last fix", fixes.length - 1, fix);
        List<double[]> track = gpxPoints(activity);
        for (double[] given : fixes) {
            // Each given position must appear in the track with exactly equal coordinates.
            assertTrue(track.stream().anyMatch(p -> p[0] == given[0] && p[1] == given[1]));
        }
    }

    @Test
    public void noShotWhileTheFixIsInaccurateOrTheBatteryLow() throws Exception {
        mode(CaptureDevice.Mode.MANUAL);
        CameraActivity activity = startCamera();
        CameraScreen.fix(55.6050, 13.0038, 4f);
        // One picture first; both refusals below must keep that count.
        shootManually(activity);
        ViewFlipper button = activity.findViewById(R.id.camera_automode_button_switcher);

        // Same place but 80 m accuracy: the shutter switches to its locating state.
        CameraScreen.fix(55.6051, 13.0039, 80f);
        assertEquals(CameraActivity.CaptureButton.LOCATING.ordinal(), button.getDisplayedChild());
        // Tapping it shows the locating message instead of shooting, and the camera key is ignored
        // as well.
        button.getCurrentView().performClick();
        assertEquals(activity.getString(R.string.no_capture_locating), CameraScreen.text(activity, CameraScreen.SPLASH));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA));
        CameraScreen.settle(500);
        assertEquals(1, jpegs(activity).size());

        // A precise fix again restores the manual shutter, so the next refusal comes from the
        // battery alone.
        CameraScreen.fix(55.6051, 13.0039, 4f);
        assertEquals(CameraActivity.CaptureButton.MANUAL.ordinal(), button.getDisplayedChild());
        // 5 % is below the 10 % the dialog names.
        CameraScreen.battery(5);
        button.getCurrentView().performClick();
        CameraScreen.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Battery level less than 10%, not taking more pictures.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Settling after the dialog shows that no picture is taken behind it.
        CameraScreen.settle(500);
        assertEquals(1, jpegs(activity).size());
    }

    @Test
    public void withoutAnAccountTheCameraSendsToSignIn() {
        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        // Removes every account of the app's type, including the one signIn added.
        for (Account account : accountManager.getAccountsByType("com.brisaria")) {
            accountManager.removeAccountExplicitly(account);
        }
        // Built here instead of through startCamera, but still assigned to controller so tearDown
        // can take it down.
        controller = Robolectric.buildActivity(CameraActivity.class, CameraScreen.cameraIntent()).setup();
        CameraActivity activity = controller.get();
        // The activity finishes during setup and starts the authentication screen instead.
        assertTrue(activity.isFinishing());
        assertEquals(AuthenticateActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
