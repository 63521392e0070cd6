package com.privenex.taflib.helpers;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class XiaomiHelper {

    // MIUI's app op for starting activities while running in the background.
    static final int OP_BACKGROUND_START_ACTIVITY = 10021;

    /**
     * MIUI sets its version name as a system property; other ROMs leave it empty.
     */
    public static boolean isMiUi() {
        try {
            // SystemProperties is hidden, so get is reached by reflection. A null result counts as
            // empty.
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            return !TextUtils.isEmpty((String) get.invoke(null, "ro.miui.ui.version.name"));
        } catch (Exception e) {
            // Any reflection failure counts as not MIUI and is logged as a warning.
            LogHelper.logXSilent(e);
            return false;
        }
    }

    /**
     * AppOpsManager's checkOpNoThrow(int, int, String) is hidden, so it is called by reflection.
     * Any failure counts as not granted.
     */
    public static boolean isBackgroundActivityPermissionGranted(Context context) {
        try {
            AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method check = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
            // A null result would fail on unboxing, which the catch turns into not granted.
            int mode = (Integer) check.invoke(ops, OP_BACKGROUND_START_ACTIVITY,
                    context.getApplicationInfo().uid, context.getPackageName());
            // Every mode other than MODE_ALLOWED, such as MODE_IGNORED or MODE_DEFAULT, counts as
            // not granted.
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            LogHelper.logXSilent(e);
            return false;
        }
    }

    /**
     * Opens MIUI's permission editor on this app's page.
     */
    public static void showPermissionManagerDialog(Activity activity) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.putExtra("extra_pkgname", activity.getPackageName());
        // startActivity throws ActivityNotFoundException where no activity handles this action,
        // and nothing here catches it.
        activity.startActivity(intent);
    }
}
