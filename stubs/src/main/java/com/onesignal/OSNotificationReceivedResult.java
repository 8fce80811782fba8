// Stand-in (see OneSignal.java): a push handed to NotificationExtenderService before it is shown.
package com.onesignal;

public class OSNotificationReceivedResult {
    public final OSNotificationPayload payload = new OSNotificationPayload();
}
