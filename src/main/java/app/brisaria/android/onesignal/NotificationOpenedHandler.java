package app.brisaria.android.onesignal;

import android.content.Intent;
import android.net.Uri;

import app.brisaria.android.activity.TabbedMainActivity;

import com.facebook.FacebookSdk;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

/**
 * Opening a notification brings up TabbedMainActivity, with a brisaria URI when the push has
 * custom data with the object type and object key.
 */
public class NotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
    public static final String URI_SCHEME_BRISARIA = "brisaria";

    public static final String IMAGE_KEY = "image_key";


    // This fires when a notification is opened by tapping on it.
    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        OSNotificationAction.ActionType actionType = result.action.type;
        JSONObject data = result.notification.payload.additionalData;

        // This handler has no Context of its own. Starting from the application context requires
        // FLAG_ACTIVITY_NEW_TASK. REORDER_TO_FRONT reuses a running instance.
        Intent intent = new Intent(FacebookSdk.getApplicationContext(), TabbedMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        if (data != null && !data.isNull("object_type") && !data.isNull("object_key")) {
            intent.setAction(Intent.ACTION_VIEW);
            Uri.Builder brisariaURI = new Uri.Builder();
            // Form: brisaria:/<object_type>/<object_key>, with ?image_key=<image_key> when the push has one.
            brisariaURI.scheme(URI_SCHEME_BRISARIA)
                    .appendPath(data.optString("object_type", null))
                    .appendPath(data.optString("object_key", null));
            if (!data.isNull(IMAGE_KEY)) {
                brisariaURI.appendQueryParameter(IMAGE_KEY, data.optString(IMAGE_KEY, null));
            }

            intent.setData(brisariaURI.build());
        }

        FacebookSdk.getApplicationContext().startActivity(intent);
    }
}
