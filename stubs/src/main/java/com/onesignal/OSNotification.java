// Stand-in (see OneSignal.java): a received notification.
package com.onesignal;

public class OSNotification {
    public final OSNotificationPayload payload = new OSNotificationPayload();
}
