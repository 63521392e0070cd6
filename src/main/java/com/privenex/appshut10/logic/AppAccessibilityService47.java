/*
 * Runs as an Android accessibility service that, while AppService reports UI tasking enabled,
 * subscribes only to window state changes and forwards each event to AppService, and lets other
 * code press Back or Home through static calls. The connected instance is kept in a static field
 * set in onServiceConnected and cleared in onUnbind, and every static helper does nothing while it
 * is null. The event subscription is rebuilt by updateServiceInfo on connect, on demand through
 * updateInfo, and whenever an event arrives while tasking is off, which narrows the subscription
 * to nothing.
 */
package com.privenex.appshut10.logic;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import com.privenex.taflib.helpers.LogHelper;

public class AppAccessibilityService47 extends AccessibilityService {
    /**
     * Set only once the system connects the service and cleared on unbind; the static helpers read
     * it without locking.
     */
    private static AppAccessibilityService47 sInstance;
    /**
     * True after updateServiceInfo subscribed to window state changes, false after it cleared the
     * subscription.
     */
    boolean mEnable = false;
    public static String TAG = AppAccessibilityService47.class.getSimpleName();

    Context mContext;

    public AppAccessibilityService47() {

    }

    /**
     * Maps an event type to its constant name for logging; a type not listed falls back to its
     * decimal number as text.
     */
    private String getEventType(AccessibilityEvent event) {
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
                return "TYPE_VIEW_CLICKED";
            case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
                return "TYPE_VIEW_LONG_CLICKED";
            case AccessibilityEvent.TYPE_VIEW_SELECTED:
                return "TYPE_VIEW_SELECTED";
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                return "TYPE_VIEW_FOCUSED";
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                return "TYPE_WINDOW_STATE_CHANGED";
            case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                return "TYPE_NOTIFICATION_STATE_CHANGED";
            case AccessibilityEvent.TYPE_VIEW_HOVER_ENTER:
                return "TYPE_VIEW_HOVER_ENTER";
            case AccessibilityEvent.TYPE_VIEW_HOVER_EXIT:
                return "TYPE_VIEW_HOVER_EXIT";
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
                return "TYPE_WINDOW_CONTENT_CHANGED";
            case AccessibilityEvent.TYPE_VIEW_SCROLLED:
                return "TYPE_VIEW_SCROLLED";
            case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED:
                return "TYPE_VIEW_TEXT_SELECTION_CHANGED";
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
                return "TYPE_VIEW_ACCESSIBILITY_FOCUSED";
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED:
                return "TYPE_VIEW_TEXT_SELECTION_CHANGED";
            case AccessibilityEvent.TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY:
                return "TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY";
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_START:
                return "TYPE_GESTURE_DETECTION_START";
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_END:
                return "TYPE_GESTURE_DETECTION_END";
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_START:
                return "TYPE_TOUCH_INTERACTION_START";
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_END:
                return "TYPE_TOUCH_INTERACTION_END";
            case AccessibilityEvent.TYPE_VIEW_CONTEXT_CLICKED:
                return "TYPE_VIEW_CONTEXT_CLICKED";
            default:
                return "" + event.getEventType();
        }
    }

    public static AppAccessibilityService47 i() {
        return sInstance;
    }

    /**
     * Checks both the instance and its service info; either being null yields false.
     */
    public static boolean isValid() {
        boolean ok = false;
        if (AppAccessibilityService47.i() != null) {
            if (AppAccessibilityService47.i().getServiceInfo() != null) {
                ok = true;
            }
        }

        return ok;
    }

    /**
     * Does nothing when no service is connected, so callers get no signal that the press was
     * skipped; call isValid first if that matters.
     */
    public static void performBackAction() {
        if (sInstance != null) {
            sInstance.performGlobalAction(GLOBAL_ACTION_BACK);
        }
    }

    public static void performHomeAction() {
        if (sInstance != null)
            sInstance.performGlobalAction(GLOBAL_ACTION_HOME);
    }

    /**
     * Lets code that changes the tasking setting bring the subscription in line at once instead of
     * waiting for the next event.
     */
    public static void updateInfo() {

        if (sInstance != null)
            sInstance.updateServiceInfo();
    }

    // Listens for window state changes only while UI tasking is enabled.
    private void updateServiceInfo() {

        LogHelper.log(TAG, "updateServiceInfo() ");
        AccessibilityServiceInfo info = getServiceInfo();
        if(info == null)
            return;

        // Starting from zero means that with tasking off the service asks for no events and no
        // flags at all.
        info.eventTypes = 0;
        info.flags = 0;

        mEnable = false;
        if (AppService.isUiTaskingEnabled()) {
            info.eventTypes |= AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
            // Asks the system to include view resource ids in the node info of reported events.
            info.flags = AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;
            mEnable = true;
        }


       // Pushes the rebuilt event mask and flags to the system.
       setServiceInfo(info);

    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            // An event can still arrive after tasking was turned off; instead of forwarding it,
            // the subscription is cleared so further events stop.
            if (!AppService.isUiTaskingEnabled()) {
                updateServiceInfo();
                return;
            }


            if (event != null) {
                AppService.postAccessibilityEvent(event);
            }
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.log(TAG, "onCreate");

        mContext = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.log(TAG, "onDestroy");
    }

    @Override
    public void onInterrupt() {
        LogHelper.log(TAG, "onInterrupt");
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();

        LogHelper.log(TAG, "onServiceConnected");
        // Published before the subscription is set so the static helpers work as soon as the
        // service connects.
        sInstance = this;

        updateServiceInfo();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogHelper.log(TAG, "onUnbind");

       // From here on isValid returns false and the static action helpers do nothing.
       sInstance = null;


        return super.onUnbind(intent);
    }

}
