// Stand-in (see OneSignal.java): the subscription state before and after a change.
package com.onesignal;

public class OSSubscriptionStateChanges {
    private final OSSubscriptionState from;
    private final OSSubscriptionState to;

    OSSubscriptionStateChanges(OSSubscriptionState from, OSSubscriptionState to) {
        this.from = from;
        this.to = to;
    }

    public OSSubscriptionState getFrom() {
        return from;
    }

    public OSSubscriptionState getTo() {
        return to;
    }

    @Override
    public String toString() {
        // Gives only the two flags, unlike OneSignal, whose text is JSON.
        return from.getSubscribed() + " -> " + to.getSubscribed();
    }
}
