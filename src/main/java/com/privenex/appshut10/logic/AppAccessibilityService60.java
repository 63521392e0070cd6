package com.privenex.appshut10.logic;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import com.privenex.taflib.helpers.LogHelper;

public class AppAccessibilityService60 extends AccessibilityService {
    public static String TAG = AppAccessibilityService60.class.getSimpleName();

    Context mContext;
    private static AppAccessibilityService60 sInstance;

    boolean mEnable = false;

    /**
     * Returns a readable name for logging; any type not listed falls back to its numeric value,
     * for example "4096".
     */
    private String getEventType(AccessibilityEvent event){
        switch (event.getEventType()){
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

            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED:
                return "TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED";

            case AccessibilityEvent.TYPE_VIEW_CLICKED:
                return "TYPE_VIEW_CLICKED";

            case AccessibilityEvent.TYPE_VIEW_CONTEXT_CLICKED:
                return "TYPE_VIEW_CONTEXT_CLICKED";

            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                return "TYPE_VIEW_FOCUSED";

            case AccessibilityEvent.TYPE_VIEW_HOVER_ENTER:
                return "TYPE_VIEW_HOVER_ENTER";

            case AccessibilityEvent.TYPE_VIEW_HOVER_EXIT:
                return "TYPE_VIEW_HOVER_EXIT";

            case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
                return "TYPE_VIEW_LONG_CLICKED";

            case AccessibilityEvent.TYPE_VIEW_SCROLLED:
                return "TYPE_VIEW_SCROLLED";

            case AccessibilityEvent.TYPE_VIEW_SELECTED:
                return "TYPE_VIEW_SELECTED";

            case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED:
                return "TYPE_VIEW_TEXT_SELECTION_CHANGED";

            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
                return "TYPE_WINDOW_CONTENT_CHANGED";

            case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                return "TYPE_NOTIFICATION_STATE_CHANGED";

            case AccessibilityEvent.TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY:
                return "TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY";

            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                return "TYPE_WINDOW_STATE_CHANGED";
        }

        return ""+event.getEventType();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // mEnable is only set true by updateServiceInfo, so no event is forwarded before
        // onServiceConnected has run.
        if(!mEnable)
            return;

        try {
            // Tasking can be switched off between updates. It is rechecked on every event so
            // events stop being forwarded at once.
            if(! AppService.isUiTaskingEnabled()){
                updateServiceInfo(); // resets mEnable so further events are ignored
                return;
            }

            if (event != null){
                AppService.postAccessibilityEvent(event);
            }
        }catch(Exception e){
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

        // The static handle exists only between onServiceConnected and onUnbind. Every static
        // helper below checks it for null and does nothing when it is unset.
        sInstance = this;

        updateServiceInfo();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogHelper.log(TAG, "onUnbind");

        sInstance = null;
        return super.onUnbind(intent);
    }

    public static AppAccessibilityService60 i() {
        return sInstance;
    }

    /**
     * Rebuilds the subscription from scratch: event types, flags and mEnable are cleared first, so
     * nothing from an earlier call survives. If getServiceInfo() returns null (not yet connected),
     * nothing changes and mEnable keeps its old value.
     */
    private void updateServiceInfo() {
        LogHelper.log(TAG, "updateServiceInfo() ");

        AccessibilityServiceInfo info = getServiceInfo();
        if (info != null) {
            info.eventTypes = 0;
            info.flags = 0;
            mEnable = false;

            // Window state changes are subscribed to either way. Only the enabled branch adds view
            // ids and sets mEnable, so events still arrive when disabled but onAccessibilityEvent
            // drops them.
            if (AppService.isUiTaskingEnabled()) {
                info.eventTypes = info.eventTypes | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;

                info.flags = AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;
                mEnable = true;

            }else{
                info.eventTypes = info.eventTypes | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
            }

            setServiceInfo(info);
        }
    }

    /**
     * Lets other code reapply the subscription after the tasking setting changes. It is a no-op
     * while the service is not connected.
     */
    public static void updateInfo() {
        if (sInstance != null) {
            sInstance.updateServiceInfo();
        }
    }

    /**
     * True only when the service is connected and its info is available, which is the same
     * condition updateServiceInfo needs to take effect.
     */
    public static boolean isValid() {
        boolean ret = false;

        if (sInstance != null) {
            if (sInstance.getServiceInfo() != null)
                ret = true;
        }

        return ret;
    }

    public static void performBackAction() {
        if (sInstance != null) {
            sInstance.performGlobalAction(GLOBAL_ACTION_BACK);
        }
    }

    public static void performHomeAction() {
        if (sInstance != null) {
            sInstance.performGlobalAction(GLOBAL_ACTION_HOME);
        }
    }

}
