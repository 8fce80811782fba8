/*
 * Intercepts each OneSignal push before it is shown, displays it through displayNotification with
 * a custom extender, and logs the Android notification id that the display call returns.
 */
package app.brisaria.android.onesignal;

import androidx.core.app.NotificationCompat;

import app.brisaria.android.activity.BrisariaLogger;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

public class NotificationExtender extends NotificationExtenderService {
    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {

        // Modify the current notification by adding an extender to it.
        OverrideSettings overrideSettings = new OverrideSettings();
        overrideSettings.extender = new NotificationCompat.Extender() {
            @Override
            public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {

                // additionalData holds the push's custom key/value data and may be null when none
                // was sent, hence the check.
                if (receivedResult.payload.additionalData != null) {
                    String someCustomKeyValue = receivedResult.payload.additionalData.optString("image_key", null);
                }
                return builder;
            }
        };
        BrisariaLogger.d("OneSignal", "Notification displayed with id: "
                + displayNotification(overrideSettings).androidNotificationId);

        // true reports the notification as handled here, since it was already displayed above.
        return true;
    }
}
