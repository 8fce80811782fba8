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

/** An opened push, from the handler the app registers at start-up to the screen the link opens. */
@RunWith(RobolectricTestRunner.class)
public class NotificationOpenedHandlerTest {

    @Test
    public void openedCommentPushOpensThePhotoWithItsComments() throws Exception {
        ShellFixture.reset();
        ShellFixture.signIn();
        ActivityController<TabbedMainActivity> controller = Robolectric.buildActivity(TabbedMainActivity.class).setup();

        OneSignal.openNotification(new JSONObject("{\"object_type\":\"comment\",\"object_key\":\"C1\",\"image_key\":\"IMG1\"}"));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TabbedMainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, intent.getFlags());
        assertEquals(Uri.parse("brisaria:/comment/C1?image_key=IMG1"), intent.getData());

        controller.newIntent(intent);
        ShadowLooper.idleMainLooper();
        ExploreFragment shown = (ExploreFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals("PHOTO_ITEM_DETAIL", shown.getAppBarTag());
        assertTrue(shown.getOpenComments());
        controller.pause().stop().destroy();
    }
}
