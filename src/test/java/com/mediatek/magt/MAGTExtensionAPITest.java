/*
 * Checks MAGTExtensionAPI's static calls both without an extension and with one. Setup registers
 * the init provider, binds a LocalMAGTService under "magt" and clears the static _extension, so
 * each test starts uninitialised and the calls return -7 or null. The test then puts a proxy over
 * the in-process Extension in _extension and checks each call's result, the event the callback
 * receives and the order of calls the extension logs.
 */
package com.mediatek.magt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.mediatek.ipc.AppEventCallback;
import com.mediatek.ipc.MagtExtension;
import com.mediatek.ipc.MagtExtensionProxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.List;

/** The extension API over the MagtExtension binder interface and the app-event callback. */
@RunWith(RobolectricTestRunner.class)
public class MAGTExtensionAPITest {
    /** An extension service reached through binder transactions: sends every registered callback one event. */
    static final class Extension extends MagtExtension.Stub {
        /**
         * Logs, in call order, the calls that record themselves; the last test line checks this
         * list.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Returned from getService so the test can check identity through the proxy.
         */
        final IBinder receiver = new Binder();

        /**
         * Returns 3, which RegisterEventService passes through to the test.
         */
        @Override public int attach(String s, IBinder binder) { calls.add("attach " + s); return 3; }
        @Override public int getStatus() { calls.add("status"); return 0; }
        @Override public IBinder getService(String name) { return receiver; }
        /**
         * Throws; UnRegisterEventService("boom") is expected to come back as -6, and nothing is
         * logged.
         */
        @Override public int query(String s) { throw new IllegalStateException(s); }
        /**
         * Calls the callback during the register call itself, so the event is recorded before
         * register returns.
         */
        @Override public int register(AppEventCallback callback) throws RemoteException {
            callback.onAppEvent("pkg", "Main", 2, 1, 0);
            return 0;
        }
        @Override public void setProperty(String key, String value) { calls.add(key + "=" + value); }
        @Override public int unregister(AppEventCallback callback) { return 1; }
        @Override public IBinder asBinder() { return this; }
    }

    final List<String> events = new ArrayList<>();
    /**
     * Records each event as "pkg/activity:type".
     */
    final AppEventCallback.Stub callback = new AppEventCallback.Stub() {
        @Override
        public void onAppEvent(String pkg, String activity, int type, int a, int b) {
            events.add(pkg + "/" + activity + ":" + type);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    };

    @Before
    public void start() {
        Robolectric.setupContentProvider(MAGTInitProvider.class, "com.ixtefen.game.nfsm.magtinitprovider");
        ShadowServiceManager.addBinderService("magt", IMagtService.class,
                Robolectric.buildService(LocalMAGTService.class).create().get().binder);
        // The field is static and outlives a test, so it is cleared before each one.
        MAGTExtensionAPI._extension = null;
    }

    @Test
    public void callsForwardOnceInitialised() {
        // With no extension set, registering the callback gives -7.
        assertEquals(-7, MAGTExtensionAPI.RegisterAppEventCallback(callback));
        assertNull(MAGTExtensionAPI.GetEventReceiver("svc"));
        // The local "magt" service answers registerApp with -6, so no extension is set.
        assertEquals(-6, MAGTExtensionAPI.InitServiceExtension("ext", "tag", null));
        assertEquals(-7, MAGTExtensionAPI.Release());

        Extension extension = new Extension();
        // The next assert shows asInterface returned a proxy, so the calls below go through binder
        // transactions rather than directly to the object.
        MAGTExtensionAPI._extension = MagtExtension.Stub.asInterface(extension);
        assertTrue(MAGTExtensionAPI._extension instanceof MagtExtensionProxy);
        assertEquals(0, MAGTExtensionAPI.RegisterAppEventCallback(callback));
        assertEquals("[pkg/Main:2]", events.toString());
        assertEquals(1, MAGTExtensionAPI.UnregisterAppEventCallback(callback));
        assertSame(extension.receiver, MAGTExtensionAPI.GetEventReceiver("svc"));
        MAGTExtensionAPI.SendConfigData("gpu", "high");
        assertEquals(3, MAGTExtensionAPI.RegisterEventService("k", new Binder()));
        assertEquals(-6, MAGTExtensionAPI.UnRegisterEventService("boom"));
        assertEquals(0, MAGTExtensionAPI.Release());
        // setProperty came from SendConfigData, attach from RegisterEventService and status from
        // Release.
        assertEquals("[gpu=high, attach k, status]", extension.calls.toString());
    }

    @Test
    public void licenseIsCheckedBeforeRegistering() {
        // A 24-byte array fails the license format check, giving -8.
        assertEquals(-8, MAGTExtensionAPI.InitServiceExtension("ext", "tag", new byte[24]));
    }
}
