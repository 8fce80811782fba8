/*
 * Follows the Capture button from the main screen into CameraActivity and back. The started
 * intent's target, request code and device extra are checked. The camera screen is then built from
 * that intent and exited, and its result, fed back to the main activity, must switch the upload
 * button to its second view.
 */
package app.brisaria.android.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ViewSwitcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.brisaria.R;
import app.brisaria.android.activity.CameraActivity;
import app.brisaria.android.activity.CameraScreen;
import app.brisaria.android.activity.TabbedMainActivity;
import app.brisaria.testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class CaptureFragmentTest {

    @Before
    public void setUp() {
        TestServer.start();
        CameraScreen.signIn();
        CameraScreen.prepareDevice();
    }

    @Test
    public void captureTabStartsTheCameraAndItsExitShowsTheUploadTab() throws Exception {
        TabbedMainActivity main = Robolectric.buildActivity(TabbedMainActivity.class).setup().get();
        CameraScreen.settle(500);

        main.findViewById(R.id.capture_btn).performClick();
        CameraScreen.settle(200);
        // Robolectric records activities started for a result; this takes the one the Capture
        // click started, with its intent and request code.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(TabbedMainActivity.CAMERA_REQUEST_CODE, started.requestCode);
        assertEquals(CameraScreen.LEGACY_DEVICE, started.intent.getStringExtra(CameraActivity.DEVICE_NAME));

        // Building CameraActivity from the recorded intent gives it the same extras, so it sees
        // the device name checked above.
        ActivityController<CameraActivity> cameraController = Robolectric.buildActivity(CameraActivity.class, started.intent).setup();
        CameraActivity camera = cameraController.get();
        camera.findViewById(R.id.ic_cameraui_exit).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // receiveResult hands the camera's result code and intent to the main activity as if it
        // had returned, under the request code recorded for that intent.
        shadowOf(main).receiveResult(started.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        CameraScreen.settle(200);
        // Child index 1 of the upload button's ViewSwitcher is the view the exit result must bring
        // up.
        assertEquals(1, ((ViewSwitcher) main.findViewById(R.id.upload_btn)).getDisplayedChild());
        cameraController.pause().stop().destroy();
    }
}
