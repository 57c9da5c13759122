package com.belmeno.mgpa.vendor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;

import com.oppo.oiface.IOIfaceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class VendorBridgesTest {
    /**
     * The shadow application maps this name to a CosaService in the COSA test and refuses to bind
     * it in the chain test.
     */
    private static final ComponentName COSA = new ComponentName("com.oplus.cosa", "com.oplus.cosa.gamemanagersdk.CosaGameSdkService");

    /** What the vendor framework is told. */
    static class Recorder implements VendorCallback {
        /**
         * One string per callback, in arrival order, formatted so a whole run compares as one
         * list.
         */
        final List<String> events = new ArrayList<>();

        @Override public void onConnectSuccess(VendorBase vendor) {
            // Yields entries such as "connected OPPO_COSA", which tells which bridge connected.
            events.add("connected " + vendor.getBridgeType());
        }

        @Override public void onUpdatePhoneInfo(VendorKey key, String info) {
            events.add(key + "=" + info);
        }

        @Override public void onVendorEvent(int code, String data) {
            events.add("event " + code + " " + data);
        }
    }

    /** In-process stand-in for the device's COSA game-manager service. */
    static class CosaService extends CosaGameSdkInterface.Stub {
        /**
         * Every recorded call in order, with the JSON the vendor built, e.g. "query
         * {\"support_dual_wifi\":\"now\"}".
         */
        final List<String> received = new ArrayList<>();
        /**
         * Whatever registerGameCallback was handed; tests call onCallback on it to act as the
         * device sending an event.
         */
        CosaCallback callback;

        /**
         * The COSA test expects the vendor's SDK version "7:4.1", which begins with this value.
         */
        @Override public String getVersion() { return "7"; }
        @Override public String querySupportInfo() { return "{\"fps\":1}"; }
        @Override public String getSystemInfo(String request) { received.add("query " + request); return "{\"temp\":40}"; }
        @Override public void updateGameInfo(String jsonData) { received.add("update " + jsonData); }
        @Override public void enableCallback() { received.add("enabled"); }
        /**
         * Returning true reports the registration as accepted.
         */
        @Override public boolean registerGameCallback(CosaCallback cb) { callback = cb; return true; }
    }

    /** In-process stand-in for the device's oiface service. */
    static class OifaceService extends OifaceServiceInterface.Stub {
        final List<String> received = new ArrayList<>();
        OifaceCallback callback;

        @Override public String getOifaceVersion() { return "3"; }
        @Override public String getSystemInfo(String request) { received.add("query " + request); return "{\"net\":1}"; }
        @Override public void updateGameInfo(String jsonData) { received.add("update " + jsonData); }
        @Override public void registerGameCallback(OifaceCallback cb) { callback = cb; }
        @Override public void confirmRegistration() { received.add("confirmed"); }
    }

    /** A callback as it arrives from another process: a plain binder, reached only by transactions. */
    static class RemoteCallback extends Binder {
        /**
         * Each transaction as "code int string", so the test sees exactly what crossed the binder.
         */
        final List<String> received = new ArrayList<>();
        final String descriptor;

        RemoteCallback(String descriptor) { this.descriptor = descriptor; }

        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // A transaction whose interface token differs from descriptor throws here and fails
            // the test.
            data.enforceInterface(descriptor);
            // Reads must follow the proxy's write order: the int first, then the string.
            received.add(code + " " + data.readInt() + " " + data.readString());
            return true;
        }
    }

    /**
     * Sends a registration as a remote client would, token first and then the callback binder, so
     * the stub unpacks it in onTransact and the callback the service stores is reached only
     * through transactions.
     */
    private static void register(Binder service, String descriptor, int code, Binder callback) throws Exception {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        data.writeStrongBinder(callback);
        service.transact(code, data, Parcel.obtain(), 0);
    }

    @Test
    public void callbackFromAnotherProcessGetsTheServiceEvents() throws Exception {
        CosaService cosa = new CosaService();
        RemoteCallback cosaClient = new RemoteCallback(CosaCallback.DESCRIPTOR);
        register(cosa, CosaGameSdkInterface.Stub.DESCRIPTOR, CosaGameSdkInterface.Stub.TRANSACTION_registerGameCallback, cosaClient);
        cosa.callback.onCallback(5, "{\"scene\":2}");
        // The expected entry is the callback's transaction code, then 5, then the JSON, as written
        // by the proxy.
        assertEquals(List.of(CosaCallback.TRANSACTION_onCallback + " 5 {\"scene\":2}"), cosaClient.received);
        OifaceService oiface = new OifaceService();
        RemoteCallback oifaceClient = new RemoteCallback(OifaceCallback.DESCRIPTOR);
        register(oiface, OifaceServiceInterface.Stub.DESCRIPTOR, OifaceServiceInterface.Stub.TRANSACTION_registerGameCallback, oifaceClient);
        oiface.callback.onCallback(1, "{}");
        assertEquals(List.of(OifaceCallback.TRANSACTION_onCallback + " 1 {}"), oifaceClient.received);
    }

    @Test
    public void cosaBindsQueriesAndUpdates() {
        CosaService service = new CosaService();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(COSA, service);
        CosaVendor vendor = new CosaVendor();
        Recorder recorder = new Recorder();
        vendor.vendorCallback = recorder;

        // Binding completes on the main thread, so the looper is idled before anything that needs
        // the connection.
        vendor.checkVendorServer();
        shadowOf(Looper.getMainLooper()).idle();

        // Combines the service's getVersion value "7" with a suffix added on the vendor side.
        assertEquals("7:4.1", vendor.bridge.sdkBridge.getSdkVersion());
        service.callback.onCallback(5, "{\"scene\":2}");
        // Connection first, then querySupportInfo's answer reported under STRATEGY_SUPPORT, then
        // the event fired by hand.
        assertEquals(List.of("connected OPPO_COSA", "STRATEGY_SUPPORT={\"fps\":1}", "event 5 {\"scene\":2}"), recorder.events);
        // The key and value become the JSON request {"support_dual_wifi":"now"} and the service's
        // reply comes back unchanged.
        assertEquals("{\"temp\":40}", vendor.getSystemData(VendorKey.SUPPORT_DUAL_WIFI, "now"));
        vendor.updateGameInfoToSSP(3, "60");
        // "enabled" comes first because enableCallback is called while connecting, before any
        // query; update 3 with "60" becomes {"3":"60"}.
        assertEquals(List.of("enabled", "query {\"support_dual_wifi\":\"now\"}", "update {\"3\":\"60\"}"), service.received);
        assertEquals("ERROR", vendor.getSSPHardwareData());
    }

    @Test
    public void oifaceFoundByNameQueriesAndUpdates() {
        OifaceService service = new OifaceService();
        ShadowServiceManager.addBinderService("oiface", IOIfaceService.class, service);
        ShadowServiceManager.setServiceAvailability("oiface", true);
        OifaceVendor vendor = new OifaceVendor();
        Recorder recorder = new Recorder();
        vendor.vendorCallback = recorder;

        // No looper idle here: the name lookup and connection happen inside this call.
        vendor.checkVendorServer();

        service.callback.onCallback(1, "{}");
        // The oiface connection reports null as its support info.
        assertEquals(List.of("connected OPPO", "STRATEGY_SUPPORT=null", "event 1 {}"), recorder.events);
        assertEquals("{\"net\":1}", vendor.getSystemData(VendorKey.STRATEGY_SUPPORT, "x"));
        HashMap<Integer, String> info = new HashMap<>();
        info.put(4, "high");
        vendor.updateGameInfo(info);
        // confirmRegistration is sent while connecting, ahead of the query and update.
        assertEquals(List.of("confirmed", "query {\"strategy_support\":\"x\"}", "update {\"4\":\"high\"}"), service.received);
        // keys from SUPPORT_DUAL_WIFI on are not asked of oiface
        assertNull(vendor.getSystemData(VendorKey.SUPPORT_DUAL_WIFI, "x"));
    }

    @Test
    public void refusedBindAndMissingServiceMoveDownTheChainAndAnswerNothing() {
        // Both ways are closed: the COSA bind is refused and no oiface service is available.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(COSA);
        ShadowServiceManager.setServiceAvailability("oiface", false);
        CosaVendor cosa = new CosaVendor();
        OifaceVendor oiface = new OifaceVendor();
        Recorder recorder = new Recorder();
        cosa.vendorCallback = recorder;
        cosa.successor = oiface;
        final boolean[] lastChecked = {false};
        // The last link only notes it was reached, proving both vendors passed the check on.
        oiface.successor = new VendorBase() {
            @Override public void checkVendorServer() { lastChecked[0] = true; }
        };

        cosa.checkVendorServer();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue("the chain went past both vendors", lastChecked[0]);
        // With no connection the bridge stays NONE, isAvailable gives an error code, queries
        // answer null and the recorder gets no connect event.
        assertEquals(OppoBridgeType.NONE, cosa.bridge.bridgeType);
        assertEquals(VendorErrCode.OPPO_MOBILE_NOT_SUPPORT_SDK, cosa.isAvailable());
        assertNull(cosa.getSystemData(VendorKey.STRATEGY_SUPPORT, "x"));
        assertNull(oiface.getSystemData(VendorKey.STRATEGY_SUPPORT, "x"));
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void proxyCarriesCallsThroughTransactions() throws Exception {
        CosaService service = new CosaService();
        // A proxy over a local stub marshals each call into a Parcel and through the stub's
        // onTransact, so both sides' parcel layouts must agree.
        CosaGameSdkInterface proxy = new CosaGameSdkInterface.Stub.Proxy(service);
        assertEquals("7", proxy.getVersion());
        assertEquals("{\"temp\":40}", proxy.getSystemInfo("{\"a\":1}"));
        proxy.updateGameInfo("{\"b\":2}");
        assertEquals(List.of("query {\"a\":1}", "update {\"b\":2}"), service.received);
        OifaceService oiface = new OifaceService();
        OifaceServiceInterface oifaceProxy = new OifaceServiceInterface.Stub.Proxy(oiface);
        assertEquals("3", oifaceProxy.getOifaceVersion());
        oifaceProxy.confirmRegistration();
        assertEquals(List.of("confirmed"), oiface.received);
    }
}
