/*
 * Builds and posts the upload service's notification on one channel under one fixed id. Because
 * the id never changes, each update replaces the shown notification instead of adding another. The
 * channel is created in the constructor, where the platform version needs it.
 */
package com.brisaria.sdk.internal.upload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.brisaria.sdk.R;
import com.brisaria.sdk.sequences.Status;

/**
 * The upload service's notification: started, progress of the current sequence, finished.
 */
class BrisariaUploadNotifications {

    private static final String CHANNEL_ID = "com.brisaria.android";
    /**
     * The same id serves the foreground notification and every later update, so progress and
     * finish updates replace the service's notification.
     */
    private static final int NOTIFICATION_ID = 4711;

    private final Context context;
    private final NotificationManager manager;

    BrisariaUploadNotifications(Context context) {
        this.context = context;
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on; earlier versions post without one.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Brisaria Upload",
                    NotificationManager.IMPORTANCE_LOW));
        }
    }

    int getServiceForegroundNotificationID() {
        return NOTIFICATION_ID;
    }

    Notification getStartingNotification() {
        return builder(context.getString(R.string.uploading_description)).build();
    }

    boolean displayProgressNotifications() {
        return true;
    }

    void updateNotificationProgress(Status status) {
        // A null original count gives a total of 0. With 10 original images and 3 uploaded, the
        // text receives 3 and 10 and the bar is setProgress(10, 3, false).
        int total = status.getOriginal_nr_of_images() == null ? 0 : status.getOriginal_nr_of_images();
        int done = status.getUploadedNbrOfImages();
        manager.notify(NOTIFICATION_ID, builder(context.getString(R.string.uploading_upload_progress_description, done, total))
                .setProgress(total, done, false).build());
    }

    void updateNotificationFinished() {
        manager.notify(NOTIFICATION_ID, builder(context.getString(R.string.upload_finished)).build());
    }

    private NotificationCompat.Builder builder(String text) {
        // setOnlyAlertOnce keeps repeated progress updates from alerting the user again.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle(context.getString(R.string.uploading_title))
                .setContentText(text)
                .setOnlyAlertOnce(true);
    }
}
