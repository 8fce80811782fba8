// Stand-in (see OneSignal.java): the service the push library starts (intent action
// com.onesignal.NotificationExtender) for each incoming push. Here the intent carries the push as the
// extras "title", "body" and "additionalData" (a JSON object as text). The app's subclass may alter the
// notification through OverrideSettings.extender and show it with displayNotification; when it returns
// false the push is shown unchanged.
package com.onesignal;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class NotificationExtenderService extends IntentService {

    public static class OverrideSettings {
        public NotificationCompat.Extender extender;
    }

    private static final String CHANNEL = "push";
    private static final AtomicInteger nextId = new AtomicInteger(1);
    private OSNotificationReceivedResult current;

    public NotificationExtenderService() {
        super("NotificationExtenderService");
    }

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    protected void onHandleIntent(Intent intent) {
        current = new OSNotificationReceivedResult();
        current.payload.title = intent.getStringExtra("title");
        current.payload.body = intent.getStringExtra("body");
        String data = intent.getStringExtra("additionalData");
        try {
            current.payload.additionalData = data == null ? null : new JSONObject(data);
        } catch (JSONException e) {
            current.payload.additionalData = null;
        }
        if (!onNotificationProcessing(current)) {
            displayNotification(new OverrideSettings());
        }
    }

    protected OSNotificationDisplayedResult displayNotification(OverrideSettings overrideSettings) {
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(current.payload.title)
                .setContentText(current.payload.body)
                .setAutoCancel(true);
        if (overrideSettings.extender != null) {
            builder.extend(overrideSettings.extender);
        }
        int id = nextId.getAndIncrement();
        NotificationManagerCompat.from(this).notify(id, builder.build());
        return new OSNotificationDisplayedResult(id);
    }
}
