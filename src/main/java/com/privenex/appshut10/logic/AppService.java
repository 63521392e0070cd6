package com.privenex.appshut10.logic;

import android.view.accessibility.AccessibilityEvent;

import com.privenex.taflib.helpers.LogHelper;

/**
 * What the accessibility service hands its events to.
 */
public class AppService {
    public static String TAG = AppService.class.getSimpleName();

    // Only a running UI task turns tasking on, and this build runs none, so it stays off.
    private static volatile boolean sUiTaskingEnabled = false;

    public static boolean isUiTaskingEnabled() {
        return sUiTaskingEnabled;
    }

    /**
     * This only logs the event type. Tests detect forwarding by the "postAccessibilityEvent"
     * prefix of this message.
     */
    public static void postAccessibilityEvent(AccessibilityEvent event) {
        LogHelper.log(TAG, "postAccessibilityEvent " + AccessibilityEvent.eventTypeToString(event.getEventType()));
    }
}
