package com.privenex.appshut10.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppAccessibilityService60Test {

    /**
     * getServiceInfo returns this until the service sets its own. mSetInfo records what the
     * service set.
     */
    private final AccessibilityServiceInfo mDeclaredInfo = new AccessibilityServiceInfo();
    private AccessibilityServiceInfo mSetInfo;

    @After
    public void tearDown() throws Exception {
        setUiTasking(false);
    }

    /**
     * Binds the service and connects it as the system does, through its client binder, with a
     * proxy standing in for the system's side of the connection.
     */
    private ServiceController<AppAccessibilityService60> connect() throws Exception {
        // The test declares all event types and key filtering, so the asserts show the service
        // narrowing both.
        mDeclaredInfo.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
        mDeclaredInfo.flags = AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        IAccessibilityServiceConnection connection = (IAccessibilityServiceConnection) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IAccessibilityServiceConnection.class},
                (proxy, method, args) -> {
                    // Only these three calls are answered.
                    switch (method.getName()) {
                        case "getServiceInfo": return mSetInfo != null ? mSetInfo : mDeclaredInfo;
                        case "setServiceInfo": mSetInfo = (AccessibilityServiceInfo) args[0]; return null;
                        case "asBinder": return new Binder();
                    }
                    Class<?> type = method.getReturnType();
                    // Every other call gets null, or the primitive default of its return type. A
                    // one-element array of a primitive type holds that default, so an int method
                    // gets 0 and a boolean one gets false.
                    return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
                });
        ServiceController<AppAccessibilityService60> controller =
                Robolectric.buildService(AppAccessibilityService60.class).create();
        // Going through the client binder runs the system's connect path instead of calling
        // onServiceConnected directly.
        IAccessibilityServiceClient client = IAccessibilityServiceClient.Stub.asInterface(
                controller.get().onBind(new Intent(AccessibilityService.SERVICE_INTERFACE)));
        client.init(connection, 7, new Binder());
        // init posts the connection to the main looper. Idling delivers it, so onServiceConnected
        // has run when this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void setUiTasking(boolean enabled) throws Exception {
        // The flag has no setter, so it is set by reflection. Being static, it outlives a test,
        // which is why tearDown resets it.
        Field field = AppService.class.getDeclaredField("sUiTaskingEnabled");
        field.setAccessible(true);
        field.setBoolean(null, enabled);
    }

    private static boolean forwarded() {
        // AppService only logs, so forwarding is detected by its log line.
        return ShadowLog.getLogsForTag(AppService.TAG).stream()
                .anyMatch(item -> item.msg.startsWith("postAccessibilityEvent"));
    }

    @Test
    public void connectingWithTaskingOffSubscribesToWindowStateAndDropsEvents() throws Exception {
        AppAccessibilityService60 service = connect().get();

        assertSame(service, AppAccessibilityService60.i());
        assertTrue(AppAccessibilityService60.isValid());
        // With tasking off, the service narrows to window-state events and clears the declared
        // flags.
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, mSetInfo.eventTypes);
        assertEquals(0, mSetInfo.flags);

        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        assertFalse(forwarded());
    }

    @Test
    public void eventsAreForwardedOnlyWhileTaskingIsOn() throws Exception {
        setUiTasking(true);
        AppAccessibilityService60 service = connect().get();
        // With tasking on, the service asks for view ids.
        assertEquals(AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS, mSetInfo.flags);

        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        assertTrue(forwarded());

        // Tasking switched off: the next event is dropped and the subscription loses its view ids.
        setUiTasking(false);
        ShadowLog.clear();
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        assertFalse(forwarded());
        assertEquals(0, mSetInfo.flags);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        assertFalse(forwarded());
    }

    @Test
    public void globalActionsReachTheSystemUntilUnbind() throws Exception {
        ServiceController<AppAccessibilityService60> controller = connect();
        AppAccessibilityService60.performBackAction();
        AppAccessibilityService60.performHomeAction();
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME),
                shadowOf(controller.get()).getGlobalActionsPerformed());

        controller.unbind();
        // Unbinding clears the instance, and the static calls after it do nothing.
        assertNull(AppAccessibilityService60.i());
        assertFalse(AppAccessibilityService60.isValid());
        AppAccessibilityService60.performBackAction();
        AppAccessibilityService60.performHomeAction();
        AppAccessibilityService60.updateInfo();
        // The count stays at two because the calls after unbind never reached the service.
        assertEquals(2, shadowOf(controller.get()).getGlobalActionsPerformed().size());
    }

    @Test
    public void withoutServiceInfoItIsNotValidAndForwardsNothing() throws Exception {
        setUiTasking(true);
        AppAccessibilityService60 service = Robolectric.buildService(AppAccessibilityService60.class).create().get();
        // The service is connected without init, so it has no service info. It is then not valid
        // and forwards nothing, even with tasking on.
        service.onServiceConnected();

        assertSame(service, AppAccessibilityService60.i());
        assertFalse(AppAccessibilityService60.isValid());
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        assertFalse(forwarded());
    }
}
