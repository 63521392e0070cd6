package com.privenex.appshut10.logic;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import com.privenex.taflib.helpers.LogHelper;

public class AppAccessibilityService43  extends AccessibilityService {

    static private AppAccessibilityService43 sInstance;
    public static String TAG = "AppAccessibilityService43";

    Context mContext;
    boolean mEnable = false;
    private String getEventType(AccessibilityEvent event) {
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_VIEW_CONTEXT_CLICKED:
                return "TYPE_VIEW_CONTEXT_CLICKED";
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                return "TYPE_WINDOW_STATE_CHANGED";
            case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                return "TYPE_NOTIFICATION_STATE_CHANGED";
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
                return "TYPE_VIEW_CLICKED";
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                return "TYPE_VIEW_FOCUSED";
            case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
                return "TYPE_VIEW_LONG_CLICKED";
            case AccessibilityEvent.TYPE_VIEW_SELECTED:
                return "TYPE_VIEW_SELECTED";
            case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED:
                return "TYPE_VIEW_TEXT_SELECTION_CHANGED";
            case AccessibilityEvent.TYPE_VIEW_HOVER_ENTER:
                return "TYPE_VIEW_HOVER_ENTER";
            case AccessibilityEvent.TYPE_VIEW_HOVER_EXIT:
                return "TYPE_VIEW_HOVER_EXIT";

            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
                return "TYPE_WINDOW_CONTENT_CHANGED";
            case AccessibilityEvent.TYPE_VIEW_SCROLLED:
                return "TYPE_VIEW_SCROLLED";
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_START:
                return "TYPE_GESTURE_DETECTION_START";
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_END:
                return "TYPE_GESTURE_DETECTION_END";
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_START:
                return "TYPE_TOUCH_INTERACTION_START";
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_END:
                return "TYPE_TOUCH_INTERACTION_END";
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
                return "TYPE_VIEW_ACCESSIBILITY_FOCUSED";
            case AccessibilityEvent.TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY:
                return "TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY";
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED:
                return "TYPE_VIEW_TEXT_SELECTION_CHANGED";

            default:
                // Event types not listed here are shown as their numeric code.
                return ""+event.getEventType();
        }
    }

    static public AppAccessibilityService43 i()
    {
        return sInstance;
    }

    public static boolean isValid() {
        if(sInstance != null ){
            // A non-null instance can still lack service info. Only both together count as valid.
            return sInstance.getServiceInfo() != null;
        } else {
            return false;
        }
    }

    public static void performHomeAction() {
        if(sInstance != null)
            sInstance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
    }

    /**
     * This does nothing while no connected instance exists.
     */
    public static void updateInfo() {
        if(sInstance != null)
            sInstance.updateServiceInfo();
    }


    private void updateServiceInfo()
    {

        LogHelper.log(TAG, "updateServiceInfo() ");
        AccessibilityServiceInfo info = getServiceInfo();

        if ( info != null) {
            int eventTypes = 0;
            int flags = 0;

            // The flags and event types are rebuilt from zero each time rather than merged into
            // the old ones, so anything set in the declared configuration is replaced here. When
            // UI tasking is off, both stay 0 and mEnable stays false.
            mEnable = false;

            if (AppService.isUiTaskingEnabled()) {
                // Window state changes are the only event type requested, and view ids are
                // reported only while tasking is on.
                eventTypes |= AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
                flags |= AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;
                mEnable = true;
            }
            info.eventTypes = eventTypes;
            info.flags = flags;


            setServiceInfo(info);
        }
    }


    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Every failure is logged and swallowed, so an exception in event handling never escapes
        // this callback.
        try {
            // If tasking was turned off while events were still arriving, the subscription is
            // narrowed to nothing, so later events stop instead of being dropped one by one.
            if (! AppService.isUiTaskingEnabled()) {
                updateServiceInfo();
                return;
            }

            if(event != null)
            {
                AppService.postAccessibilityEvent(event);
            }
        } catch(Exception e) {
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
        // The static handle is set only once the service is connected and cleared in onUnbind.
        // Static helpers read null outside that window and do nothing.
        sInstance = this;

        // This applies the current tasking setting on each connect. Call updateInfo() after the
        // setting changes so it takes effect without a reconnect.
        updateServiceInfo();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogHelper.log(TAG, "onUnbind");

        sInstance = null;
        return super.onUnbind(intent);
    }

}
