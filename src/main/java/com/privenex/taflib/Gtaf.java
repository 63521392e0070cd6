package com.privenex.taflib;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The library's global state: the application context and whether the app is a debug build. The
 * app sets it up once, from its Application.
 */
public class Gtaf {

    private static Context sContext;
    private static boolean sDebug;

    public static void init(Context context) {
        // The application context is kept rather than the one passed in, so the static field never
        // holds an activity.
        sContext = context.getApplicationContext();
        // Debug here means the manifest marks the app debuggable.
        sDebug = (sContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static Context getContext() {
        return sContext;
    }

    public static boolean isDebug() {
        return sDebug;
    }
}
