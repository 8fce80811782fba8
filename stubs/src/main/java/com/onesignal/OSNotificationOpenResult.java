// Stand-in (see OneSignal.java): the opened notification and the action that opened it.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationOpenResult {
    public final OSNotification notification = new OSNotification();
    public final OSNotificationAction action = new OSNotificationAction();

    OSNotificationOpenResult(JSONObject additionalData) {
        notification.payload.additionalData = additionalData;
    }
}
