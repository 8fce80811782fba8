/*
 * Robolectric test for NotificationExtender, the service that turns an incoming push into a
 * notification. It first checks that the app's manifest declares the service for the push
 * library's action. It then delivers one push intent to the service and reads the posted
 * notifications back from the shadow NotificationManager.
 */
package app.brisaria.android.onesignal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** An incoming push: the service declared for the push library shows it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationExtenderTest {

    @Test
    public void declaredForThePushLibraryAndShowsThePush() {
        Context app = RuntimeEnvironment.getApplication();
        // Only services in this app's own package that answer the push library's action are
        // queried.
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                new Intent("com.onesignal.NotificationExtender").setPackage(app.getPackageName()), 0);
        // The first match must be NotificationExtender.
        assertEquals(NotificationExtender.class.getName(), services.get(0).serviceInfo.name);

        // The push carries title, body and a JSON additionalData string with an image key.
        Intent push = new Intent("com.onesignal.NotificationExtender").putExtra("title", "New comment")
                .putExtra("body", "Nice photo").putExtra("additionalData", "{\"image_key\":\"IMG1\"}");
        // create() and then handleIntent() run the service's work at once on the test thread.
        Robolectric.buildIntentService(NotificationExtender.class, push).create().handleIntent();
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification is posted, titled from the push's title extra.
        assertEquals(1, shown.size());
        assertEquals("New comment", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
