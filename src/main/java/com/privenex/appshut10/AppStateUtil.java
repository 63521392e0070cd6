/*
 * Static helpers that limit the app-state loading flow to Xiaomi devices running MIUI and build
 * the dialog that asks the user for the background-activity permission. appStateNeedsLoading
 * combines the device check, the settings flag and a permission check.
 * createBackgroundActivityPermissionDialog wraps createRequestPermissionDialog: its positive
 * action opens the permission manager and its cancel action finishes the calling activity.
 */
package com.privenex.appshut10;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.privenex.appshut10.appstate.AppStateSettings;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.helpers.RomHelper;
import com.privenex.taflib.helpers.ThemeHelper;
import com.privenex.taflib.helpers.XiaomiHelper;

public class AppStateUtil {
    public static String TAG = AppStateUtil.class.getSimpleName();

    /**
     * Both conditions must hold, so a Xiaomi device without MIUI returns false and the rest of the
     * loading flow is skipped.
     */
    public static boolean isAppStateEnabled(){
        return  RomHelper.isXiaomi() && XiaomiHelper.isMiUi();
    }


    public static boolean appStateNeedsLoading(){
        // True on MIUI when the settings flag asks for a refresh or when the background-activity
        // permission is not granted yet.
        return isAppStateEnabled() && (AppStateSettings.i().getStateNeedsUpdate()|| !arePermissionsGranted());
    }

    /**
     * Delegates to XiaomiHelper on every call and passes the application context, not an activity.
     */
    public static boolean arePermissionsGranted() {
        return XiaomiHelper.isBackgroundActivityPermissionGranted(App.getContext());
    }


    /**
     * The positive button opens the permission manager for this activity. Cancel finishes the
     * activity, so the user cannot move past this screen without granting the permission.
     */
    public static AppCompatDialog createBackgroundActivityPermissionDialog(final Activity activity){
        return createRequestPermissionDialog(activity, R.string.perm_msg_enableBackgroundActivity,
                R.string.perm_action_openSettings, new Runnable() {
                    @Override
                    public void run() {
                        XiaomiHelper.showPermissionManagerDialog(activity);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                });
    }

    /**
     * The title is always the app name from the localized context. The dialog is not cancelable,
     * so only its two buttons dismiss it. Neither callback may be null, because each button runs
     * its callback without a check.
     */
    public static AppCompatDialog createRequestPermissionDialog(final Activity activity, int msgId, int grantId, final Runnable callback, final Runnable cancelCallback){

        final String appName =  ResHelper.getResString(App.getLocalizedContext(),R.string.app_name);
        String msg = App.getLocalizedContext().getString(msgId);
        // Resolves the customDialog theme attribute against the activity, so the dialog follows
        // that activity's theme.
        int themeId = ThemeHelper.getResourceId(activity, R.attr.customDialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,themeId);
        builder.setIcon(R.mipmap.ic_launcher).setTitle(appName).setMessage(msg).setCancelable(false);
        builder.setPositiveButton(grantId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                callback.run();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                cancelCallback.run();

            }
        });
        return builder.create();
    }


}
