package com.privenex.appshut10;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

/** Turns the Robolectric device into a MIUI one, and sets MIUI's background-start permission. */
public class MiuiDevice {

    /** mode is the app op's mode for the app: AppOpsManager.MODE_ALLOWED grants the permission. */
    public static void setUp(int backgroundStartMode) {
        // Both the manufacturer and the MIUI version property are set, so RomHelper.isXiaomi and
        // XiaomiHelper.isMiUi both hold.
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V14");
        Context app = RuntimeEnvironment.getApplication();
        // 10021 must equal XiaomiHelper.OP_BACKGROUND_START_ACTIVITY. The uid and package must be
        // the ones that helper checks, or the mode is never seen.
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(10021, app.getApplicationInfo().uid, app.getPackageName(), backgroundStartMode);
    }
}
