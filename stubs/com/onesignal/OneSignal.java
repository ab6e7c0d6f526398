package com.onesignal;

/**
 * Stand-in for the push notification service's SDK, which can't be had here: it only records
 * whether the user is subscribed to notifications.
 */
public class OneSignal {

    public static Boolean subscribed;

    /**
     * Only records the flag; the real SDK also turns the device's push subscription on or off.
     */
    public static void setSubscription(boolean subscribe) {
        subscribed = subscribe;
    }
}
