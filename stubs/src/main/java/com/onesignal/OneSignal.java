// Stand-in for the OneSignal push library 3.x (com.onesignal): its service needs OneSignal's push server
// and Firebase, which can't be had here. Written from this app's calls. It keeps the handler registered
// at start-up, the subscription flag and its observers; openNotification delivers an opened
// notification to the handler the way the push service would. Tags go nowhere (no push server).
package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OneSignal {

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public static class Builder {
        private NotificationOpenedHandler handler;

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        public void init() {
            openedHandler = handler;
        }
    }

    private static NotificationOpenedHandler openedHandler;
    private static boolean subscribed;
    private static final List<OSSubscriptionObserver> observers = new CopyOnWriteArrayList<>();

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static void setSubscription(boolean enable) {
        if (subscribed == enable) {
            return;
        }
        OSSubscriptionStateChanges changes = new OSSubscriptionStateChanges(
                new OSSubscriptionState(subscribed), new OSSubscriptionState(enable));
        subscribed = enable;
        for (OSSubscriptionObserver observer : observers) {
            observer.onOSSubscriptionChanged(changes);
        }
    }

    public static void sendTag(String key, String value) {
    }

    public static void addSubscriptionObserver(OSSubscriptionObserver observer) {
        observers.add(observer);
    }

    public static void removeSubscriptionObserver(OSSubscriptionObserver observer) {
        observers.remove(observer);
    }

    /** What the push service does when the user taps a notification carrying additionalData. */
    public static void openNotification(JSONObject additionalData) {
        if (openedHandler != null) {
            openedHandler.notificationOpened(new OSNotificationOpenResult(additionalData));
        }
    }
}
