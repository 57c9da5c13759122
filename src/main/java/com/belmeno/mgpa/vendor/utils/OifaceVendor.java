/*
 * Vendor adapter for a system service found by name instead of bound. checkVendorServer looks up
 * its binder through the hidden ServiceManager by reflection and wraps it in an OifaceBridge. It
 * then registers the bridge's callback stub, confirms registration and reports success or failure
 * synchronously through an OifaceBindListener wrapping listener. listener then probes
 * availability, installs the game-info callback, informs vendorCallback and always calls
 * checkSuccessor. Queries and updates need available plus a holder whose bridge exists and whose
 * type is not NONE.
 */
package com.belmeno.mgpa.vendor.utils;

import android.content.Context;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.IInterface;

import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public final class OifaceVendor extends VendorBase {
    /**
     * Becomes true once isAvailable reads a version; nothing in this class resets it.
     */
    public boolean available = false;
    public final VendorHolder bridge = new VendorHolder();
    @Override
    public VendorErrCode isAvailable() {
        SdkBridge sdkBridge = bridge.sdkBridge;
        String result = sdkBridge != null && bridge.bridgeType != OppoBridgeType.NONE ? sdkBridge.getSdkVersion() : null;
        if (null == result) {
            return VendorErrCode.OPPO_MOBILE_NOT_SUPPORT_SDK;
        }
        available = true;
        return VendorErrCode.SUCCESS;
    }

    @Override
    public String getSystemData(final VendorKey key, final String data) {
        String result = null;

        if (!available) {
            return result;
        }

        // Keys are compared by numeric value, so every key whose value is at or above
        // SUPPORT_DUAL_WIFI's returns null without any remote call.
        if (key.getKey() >= VendorKey.SUPPORT_DUAL_WIFI.getKey()) {
            LogUtil.debug("oppo oiface maybe don't support this func, key: " + key.getKey());
            return result;
        }

        try {
            JSONObject json = new JSONObject();
            // Sent as a one-entry JSON object mapping the key string to the caller's data.
            json.put(key.getKeyStr(), data);
            SdkBridge sdkBridge = bridge.sdkBridge;
            if (sdkBridge != null && bridge.bridgeType != OppoBridgeType.NONE) {
                result = sdkBridge.querySystemData(json.toString());
            }
        } catch (Throwable t) {
            LogUtil.debug("oppo get system data exception!");
        }

        return result;
    }

    @Override
    public void updateGameInfo(final String jsonData) {
        // A length of 2 or less rules out empty input and "{}", so only JSON with content reaches
        // the service.
        if (!available || null == jsonData || jsonData.length() <= 2) {
            return;
        }
        LogUtil.debug("oppo update game json: %s", jsonData);
        SdkBridge sdkBridge = bridge.sdkBridge;
        if (sdkBridge != null && bridge.bridgeType != OppoBridgeType.NONE) {
            sdkBridge.updateGameInfo(jsonData);
        }
    }

    @Override
    public void updateGameInfo(final int key, final String data) {
        if (!available) {
            return;
        }

        // Tagged with this adapter's bridge type, then routed through the string overload, which
        // repeats the availability and length checks.
        updateGameInfo(gameInfoToJson(key, data, VendorBridgeType.OPPO));
    }

    @Override
    public void updateGameInfo(final HashMap<Integer, String> map) {
        if (!available) {
            return;
        }

        updateGameInfo(gameInfoMapToJson(map, VendorBridgeType.OPPO));
    }

    @Override
    public void checkVendorServer() {
        Context appContext = AppUtil.getAppContext();
        OifaceBridge oifaceBridge = new OifaceBridge();
        OifaceBindListener bindListener = new OifaceBindListener(bridge, oifaceBridge, listener);
        // With no application context nothing is looked up and neither bind callback fires.
        if (appContext != null) {
            // Set before the lookup so both the success exit and the failure exit below report
            // through the same wrapper.
            oifaceBridge.listener = bindListener;
            // Any break out of this labeled block falls through to onBindFailed; only the path
            // that registers and confirms reaches the return.
            bind: {
                OifaceServiceInterface service;
                try {
                    // Look up the oiface system service through the hidden ServiceManager API
                    Method checkService = Class.forName("android.os.ServiceManager")
                            .getDeclaredMethod("checkService", String.class);
                    checkService.setAccessible(true);
                    // A null binder means no service is registered under that name, and the
                    // attempt ends as a failure.
                    IBinder binder = (IBinder) checkService.invoke(null, "oiface");
                    if (binder == null) {
                        service = null;
                    } else {
                        // A caller in the same process gets the local object; otherwise the binder
                        // is wrapped in a proxy.
                        IInterface localInterface = binder.queryLocalInterface("com.oppo.oiface.IOIfaceService");
                        if (localInterface != null && localInterface instanceof OifaceServiceInterface) {
                            service = (OifaceServiceInterface) localInterface;
                        } else {
                            service = new OifaceServiceInterface.Stub.Proxy(binder);
                        }
                    }
                    oifaceBridge.service = service;
                    if (service == null) {
                        break bind;
                    }
                } catch (Exception e) {
                    // Reflection errors, such as the hidden method not being reachable, count as a
                    // failed bind.
                    break bind;
                }
                try {
                    // The callback is registered before confirmRegistration. A dead service clears
                    // the bridge's reference, while any other error leaves the reference set; both
                    // cases report failure.
                    service.registerGameCallback(oifaceBridge.callbackStub);
                    oifaceBridge.service.confirmRegistration();
                } catch (DeadObjectException e) {
                    e.toString();
                    oifaceBridge.service = null;
                    break bind;
                } catch (Throwable e) {
                    e.toString();
                    break bind;
                }
                // Success is reported synchronously, before checkVendorServer returns, unlike an
                // asynchronous service bind.
                oifaceBridge.listener.onBindSuccess();
                return;
            }
            oifaceBridge.listener.onBindFailed();
        }
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.OPPO;
    }

    @Override
    public boolean isSSPAvailable() {
        // Always true regardless of connection state; the SSP updates below reuse updateGameInfo,
        // which still checks available.
        return true;
    }

    @Override
    public void updateGameInfoToSSP(final int key, final String data) {
        updateGameInfo(key, data);
    }

    @Override
    public void updateGameInfoToSSP(final HashMap<Integer, String> map) {
        updateGameInfo(map);
    }

    @Override
    public String getSSPHardwareData() {
        return "ERROR";
    }

    public final BridgeConnectionListener listener = new BridgeConnectionListener() {
        @Override
        public void onBindSuccess() {
            // isAvailable succeeds only if, by the time this runs, the holder already carries a
            // bridge and a type other than NONE.
            VendorErrCode retCode = isAvailable();
            if (VendorErrCode.SUCCESS == retCode) {
                LogUtil.debug("oppo bind oiface service success, sdk is available.");
                LogUtil.debug("oppo sdk should register callback timely after bind success, the app's certify will be done.");
                OifaceGameInfoCallback callback = new OifaceGameInfoCallback(OifaceVendor.this);
                SdkBridge sdkBridge = bridge.sdkBridge;
                if (sdkBridge != null && bridge.bridgeType != OppoBridgeType.NONE) {
                    sdkBridge.setCallback(callback);
                }
                vendorCallback.onConnectSuccess(OifaceVendor.this);
                SdkBridge infoBridge = bridge.sdkBridge;
                vendorCallback.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT,
                        infoBridge != null && bridge.bridgeType != OppoBridgeType.NONE ? infoBridge.getSdkInfo() : null);
            } else {
                LogUtil.debug("oppo sdk is not available.");
            }
            // Called on both branches so the successor check follows every outcome, and failure
            // below does the same.
            checkSuccessor();
        }

        @Override
        public void onBindFailed() {
            LogUtil.debug("oppo bind service failed, sdk is not available.");
            checkSuccessor();
        }
    };
}
