/*
 * Walks from the camera screen to the heading-offset editor and back in a 640×360 dp landscape
 * configuration, drawing both screens to PNG with native graphics. The camera is paused and
 * stopped while the editor runs, then restarted and resumed, after which its indicator must show
 * the chosen 90° arrow.
 */
package app.brisaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.brisaria.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraOffsetActivityTest {

    @Before
    public void setUp() {
        CameraScreen.signIn();
        CameraScreen.prepareDevice();
    }

    @Test
    public void chosenHeadingOffsetShowsOnTheCameraScreen() throws Exception {
        ActivityController<CameraActivity> cameraController = Robolectric.buildActivity(CameraActivity.class, CameraScreen.cameraIntent()).setup();
        CameraActivity camera = cameraController.get();
        CameraScreen.fix(55.6050, 13.0038, 4f);
        CameraScreen.png(camera, "camera");

        camera.findViewById(R.id.camera_compassoffset_indicator).performClick();
        // The indicator tap starts the editor; its intent is reused to build the editor activity.
        Intent edit = shadowOf(camera).getNextStartedActivity();
        assertEquals(CameraOffsetActivity.class.getName(), edit.getComponent().getClassName());
        cameraController.pause().stop();

        ActivityController<CameraOffsetActivity> offsetController = Robolectric.buildActivity(CameraOffsetActivity.class, edit).setup();
        CameraOffsetActivity offset = offsetController.get();
        SwitchCompat useCompass = offset.findViewById(R.id.use_device_compass);
        // The device-compass switch starts off; turning it on and then choosing an arrow must turn
        // it off again.
        assertFalse(useCompass.isChecked());
        useCompass.performClick();
        assertTrue(useCompass.isChecked());
        // The arrow view is looked up by its resource name, arrow_90, through getIdentifier.
        offset.findViewById(offset.getResources().getIdentifier("arrow_90", "id", offset.getPackageName())).performClick();
        CameraScreen.settle(200);
        assertFalse(useCompass.isChecked());
        CameraScreen.png(offset, "camera_offset");
        offset.findViewById(R.id.camera_offset_done).performClick();
        // Done finishes the editor; destroy follows, so only the camera remains.
        assertTrue(offset.isFinishing());
        offsetController.pause().stop().destroy();

        // restart then resume brings the camera back as it would come back after the editor
        // closes.
        cameraController.restart().resume();
        CameraScreen.settle(200);
        ImageView indicator = camera.findViewById(R.id.camera_compassoffset_indicator);
        assertEquals(R.drawable.ic_arrow_90_preview, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        cameraController.pause().stop().destroy();
    }
}
