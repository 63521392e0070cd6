package com.privenex.appshut10.appstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.privenex.appshut10.App;
import com.privenex.appshut10.MainActivity;
import com.privenex.appshut10.MiuiDevice;
import com.privenex.appshut10.R;
import com.privenex.appshut10.prefs.SettingsHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoadingAppStateActivityTest {

    @After
    public void tearDown() {
        // Resets the update flag and the language set by some tests, so every test starts from the
        // defaults.
        AppStateSettings.i().put(AppStateSettings.KEY_STATE_NEEDS_UPDATE, false);
        App.settings().put(SettingsHelper.KEY_PREF_LANGUAGE, "");
    }

    private static LoadingAppStateActivity startGate() {
        // setup runs create, start and resume, so the gate has made its decision when this
        // returns.
        return Robolectric.buildActivity(LoadingAppStateActivity.class).setup().get();
    }

    @Test
    public void withoutThePermissionADialogAsksForIt() {
        MiuiDevice.setUp(AppOpsManager.MODE_IGNORED);
        LoadingAppStateActivity gate = startGate();
        AlertDialog dialog = (AlertDialog) gate.mRequestBackgroundActivityPermissionDialog;

        assertTrue(dialog.isShowing());
        assertEquals(gate.getString(R.string.perm_msg_enableBackgroundActivity),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ShadowDialog shadow = shadowOf(dialog);
        // Neither back nor a touch outside may close the dialog; only its buttons decide.
        assertFalse(shadow.isCancelable());
        assertFalse(shadow.isCancelableOnTouchOutside());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertFalse(gate.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Button listeners run from a posted message, so the main looper is idled before checking
        // what was started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent editor = shadowOf(gate).getNextStartedActivity();
        assertEquals("miui.intent.action.APP_PERM_EDITOR", editor.getAction());
        assertEquals(gate.getPackageName(), editor.getStringExtra("extra_pkgname"));
        assertFalse(gate.isFinishing());
    }

    @Test
    public void cancelClosesTheGate() {
        MiuiDevice.setUp(AppOpsManager.MODE_IGNORED);
        LoadingAppStateActivity gate = startGate();
        ((AlertDialog) gate.mRequestBackgroundActivityPermissionDialog)
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gate.isFinishing());
    }

    @Test
    public void withThePermissionAndNoUpdateItOpensTheMainScreen() {
        MiuiDevice.setUp(AppOpsManager.MODE_ALLOWED);
        LoadingAppStateActivity gate = startGate();
        // The dialog field is set even when the permission is granted; the dialog just is not
        // shown.
        assertFalse(gate.mRequestBackgroundActivityPermissionDialog.isShowing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gate.isFinishing());
    }

    @Test
    public void withAnUpdatePendingItStays() {
        MiuiDevice.setUp(AppOpsManager.MODE_ALLOWED);
        AppStateSettings.i().put(AppStateSettings.KEY_STATE_NEEDS_UPDATE, true);
        LoadingAppStateActivity gate = startGate();
        // With an update pending, the gate waits and starts nothing.
        assertNull(shadowOf(gate).getNextStartedActivity());
        assertFalse(gate.isFinishing());
    }

    @Test
    public void onOtherDevicesItCloses() {
        // Without MiuiDevice setup, the gate closes on a plain device and starts nothing.
        LoadingAppStateActivity gate = startGate();
        assertNull(shadowOf(gate).getNextStartedActivity());
        assertTrue(gate.isFinishing());
    }

    @Test
    public void itsResourcesAndTheDialogFollowTheStoredLanguage() {
        App.settings().put(SettingsHelper.KEY_PREF_LANGUAGE, "de");
        MiuiDevice.setUp(AppOpsManager.MODE_IGNORED);
        LoadingAppStateActivity gate = startGate();

        // The gate's resources and App.getLocalizedContext both follow the stored language code.
        assertEquals("de", gate.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("de", App.getLocalizedContext().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
