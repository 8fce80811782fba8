// Stand-in (see OneSignal.java): one subscription state. Without the push server there is no device id.
package com.onesignal;

public class OSSubscriptionState {
    private final boolean subscribed;

    OSSubscriptionState(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public boolean getSubscribed() {
        return subscribed;
    }

    public String getUserId() {
        return null;
    }
}
