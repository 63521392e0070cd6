package com.privenex.taflib.helpers;

import android.util.Log;

public class LogHelper {
    public static String TAG = LogHelper.class.getSimpleName();

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * This logs at error level under LogHelper's tag, with the stack trace.
     */
    public static void logx(Exception e) {
        Log.e(TAG, e.toString(), e);
    }

    /**
     * For failures that the caller recovers from: logged as a warning, not as an error.
     */
    public static void logXSilent(Exception e) {
        Log.w(TAG, e.toString(), e);
    }
}
