package com.privenex.appshut10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privenex.appshut10.appstate.AppStateSettings;
import com.privenex.appshut10.appstate.LoadingAppStateActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    /** Starts the activity that the launcher intent resolves to, as Android does. */
    static Activity launch() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        // The class comes from the manifest's launcher entry, so these tests follow whichever
        // activity is declared there.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @After
    public void tearDown() {
        // Clears the flag that the update-pending test sets, so other tests start with no update
        // pending.
        AppStateSettings.i().put(AppStateSettings.KEY_STATE_NEEDS_UPDATE, false);
    }

    private static void assertOpensGate(Activity activity) {
        // The launched screen finishes itself and the next activity it started is the gate.
        assertTrue(activity.isFinishing());
        assertEquals(LoadingAppStateActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onOtherDevicesTheMainScreenShows() throws Exception {
        Activity activity = launch();

        assertTrue(activity instanceof MainActivity);
        assertFalse(activity.isFinishing());
        // Nothing was started, so there was no hand-over to the gate.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The layout's first child is expected to show the app name.
        assertEquals(activity.getString(R.string.app_name), ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void onMiuiWithoutThePermissionTheGateOpens() throws Exception {
        // The gate is expected here even though no update is pending.
        MiuiDevice.setUp(AppOpsManager.MODE_IGNORED);
        assertOpensGate(launch());
    }

    @Test
    public void onMiuiWithAnUpdatePendingTheGateOpens() throws Exception {
        MiuiDevice.setUp(AppOpsManager.MODE_ALLOWED);
        AppStateSettings.i().put(AppStateSettings.KEY_STATE_NEEDS_UPDATE, true);
        assertOpensGate(launch());
    }

    @Test
    public void onMiuiWithThePermissionAndNoUpdateTheMainScreenShows() throws Exception {
        MiuiDevice.setUp(AppOpsManager.MODE_ALLOWED);
        Activity activity = launch();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
