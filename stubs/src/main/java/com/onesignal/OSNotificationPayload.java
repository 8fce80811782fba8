// Stand-in (see OneSignal.java): what a push carries; additionalData holds the sender's custom fields.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public String title;
    public String body;
    public JSONObject additionalData;
}
