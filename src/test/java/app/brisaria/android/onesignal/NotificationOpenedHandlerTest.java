/*
 * Robolectric test for what happens when a push is opened. The open helper passes a comment
 * payload to OneSignal.openNotification, so the handler the app registers at start-up starts an
 * activity. The helper returns that intent from the shadow application. The test checks the
 * intent, starts TabbedMainActivity with it, and then sends a second push to the running activity
 * through newIntent. The shown helper reads the fragment container after each step.
 */
package app.brisaria.android.onesignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.brisaria.R;
import app.brisaria.android.activity.ShellFixture;
import app.brisaria.android.activity.TabbedMainActivity;
import app.brisaria.android.tabs.ExploreFragment;

/** An opened push, from the handler the app registers at start-up to the screen its link opens. */
@RunWith(RobolectricTestRunner.class)
public class NotificationOpenedHandlerTest {

    /**
     * The image key is the only part of the payload that varies; the object type and key stay
     * comment and C1.
     */
    private static Intent open(String imageKey) throws Exception {
        OneSignal.openNotification(new JSONObject(
                "{\"object_type\":\"comment\",\"object_key\":\"C1\",\"image_key\":\"" + imageKey + "\"}"));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static ExploreFragment shown(TabbedMainActivity main) {
        // Idling first lets posted fragment transactions finish before the container is read.
        ShadowLooper.idleMainLooper();
        return (ExploreFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void openedCommentPushOpensThePhotoWithItsComments() throws Exception {
        ShellFixture.reset();
        ShellFixture.signIn();
        Intent intent = open("IMG1");
        assertEquals(TabbedMainActivity.class.getName(), intent.getComponent().getClassName());
        // Exactly these two flags: NEW_TASK so the activity can start from outside an activity,
        // and REORDER_TO_FRONT to bring a running one forward.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, intent.getFlags());
        // The link is built from the payload: the comment type and C1 make the path, and the image
        // key becomes a query value, as in brisaria:/comment/C1?image_key=IMG1.
        assertEquals(Uri.parse("brisaria:/comment/C1?image_key=IMG1"), intent.getData());

        // The app was not running: the push starts it.
        ActivityController<TabbedMainActivity> controller = Robolectric.buildActivity(TabbedMainActivity.class, intent).setup();
        assertEquals("PHOTO_ITEM_DETAIL", shown(controller.get()).getAppBarTag());
        // A comment push opens the photo with its comments open.
        assertTrue(shown(controller.get()).getOpenComments());

        // The app is running, on another tab: the push reaches it as a new intent.
        controller.get().findViewById(R.id.profile_btn).performClick();
        ShadowLooper.idleMainLooper();
        controller.newIntent(open("IMG2"));
        assertEquals("PHOTO_ITEM_DETAIL", shown(controller.get()).getAppBarTag());
        controller.pause().stop().destroy();
    }
}
