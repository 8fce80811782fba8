/*
 * Answers the interest question on SegmentationActivity and submits. It then checks that the main
 * screen opens next and that the server stored the answer, read back through AccountFixture.call.
 */
package app.brisaria.android.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.brisaria.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SegmentationActivityTest {

    @Test
    public void theChosenInterestIsSavedThenTheMainScreenOpens() throws Exception {
        AccountFixture.reset();
        String[] user = AccountFixture.signedIn(RuntimeEnvironment.getApplication(), null);
        // As LoginTask.finishLogin opens it when the server's interest is still unset (-1).
        SegmentationActivity activity = Robolectric.buildActivity(SegmentationActivity.class).setup().get();
        // The third answer button, stored below as interest 2.
        activity.findViewById(R.id.button_answer_3).performClick();
        AccountFixture.png(activity, "segmentation");
        ShadowLooper.idleMainLooper(); // ButterKnife takes one click per frame
        activity.findViewById(R.id.submit_button).performClick();

        // Waits for the activity to finish before reading the server's settings.
        AccountFixture.waitFor(activity::isFinishing);
        Intent main = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(TabbedMainActivity.class.getName(), main.getComponent().getClassName());
        // user[1] fills the settings path and user[2] is the call's last argument; element 1 of
        // the result is the parsed JSON body.
        JsonObject settings = (JsonObject) AccountFixture.call("GET", "/v3/users/" + user[1] + "/settings", null, user[2])[1];
        assertEquals(2, settings.getAsJsonObject("user_segment").get("interest").getAsInt());
    }
}
