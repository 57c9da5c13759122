/*
 * Vendor adapter that reaches the bound game-manager service through the SdkBridge kept in bridge.
 * checkVendorServer starts binding a CosaBridge. When the bind reports back, listener checks
 * availability, installs the game-info callback, informs vendorCallback and always moves on with
 * checkSuccessor. Every query and update first requires available, which only isAvailable sets.
 * Each one also skips the remote call while the holder has no bridge or its type is NONE.
 */
package com.belmeno.mgpa.vendor.utils;

import android.content.Context;

import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;

import java.util.HashMap;

import org.json.JSONObject;

public final class CosaVendor extends VendorBase {
    /**
     * Set true by isAvailable once a version could be read; nothing in this class sets it back to
     * false.
     */
    public boolean available = false;
    public final VendorHolder bridge = new VendorHolder();

    @Override
    public VendorErrCode isAvailable() {
        SdkBridge sdkBridge = bridge.sdkBridge;
        // getSdkVersion returns null only when unbound or failing, so a null here means the
        // service cannot be used and the not-supported code is returned.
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

        try {
            JSONObject json = new JSONObject();
            json.put(key.getKeyStr(), data);
            LogUtil.debug("oppo get system data: " + json.toString());
            SdkBridge sdkBridge = bridge.sdkBridge;
            if (sdkBridge != null && bridge.bridgeType != OppoBridgeType.NONE) {
                result = sdkBridge.querySystemData(json.toString());
            }
        } catch (Throwable t) {
            LogUtil.error("oppo get system data exception!");
        }

        return result;
    }

    @Override
    public void updateGameInfo(final String jsonData) {
        // A length of 2 or less drops null, empty strings and an empty object such as "{}" (two
        // characters), so nothing is sent without content.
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

        // Both overloads build JSON tagged with the COSA bridge type and then go through the
        // string overload, which repeats the availability and length checks.
        updateGameInfo(gameInfoToJson(key, data, VendorBridgeType.OPPO_COSA));
    }

    @Override
    public void updateGameInfo(final HashMap<Integer, String> map) {
        if (!available) {
            return;
        }

        updateGameInfo(gameInfoMapToJson(map, VendorBridgeType.OPPO_COSA));
    }

    @Override
    public void checkVendorServer() {
        Context appContext = AppUtil.getAppContext();
        CosaBridge cosaBridge = new CosaBridge();
        // A refused bind never reaches the connection callbacks, so the type is cleared and
        // failure is reported here directly. An accepted bind reports later through
        // CosaBindListener.
        if (!cosaBridge.bindCosaService(appContext, new CosaBindListener(bridge, cosaBridge, listener))) {
            bridge.bridgeType = OppoBridgeType.NONE;
            listener.onBindFailed();
        }
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.OPPO_COSA;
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
        // This path provides no hardware data; callers always get the fixed string "ERROR".
        return "ERROR";
    }

    public final BridgeConnectionListener listener = new BridgeConnectionListener() {
        @Override
        public void onBindSuccess() {
            // Availability is probed only after the bind reports success, because the version
            // query needs a connected service.
            VendorErrCode retCode = isAvailable();
            if (VendorErrCode.SUCCESS == retCode) {
                LogUtil.debug("bind cosa service success, service is available.");
                LogUtil.debug("oppo sdk should register callback timely after bind success, the app's certify will be done.");
                CosaGameInfoCallback callback = new CosaGameInfoCallback(CosaVendor.this);
                SdkBridge sdkBridge = bridge.sdkBridge;
                if (sdkBridge != null && bridge.bridgeType != OppoBridgeType.NONE) {
                    sdkBridge.setCallback(callback);
                }
                vendorCallback.onConnectSuccess(CosaVendor.this);
                SdkBridge infoBridge = bridge.sdkBridge;
                vendorCallback.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT,
                        infoBridge != null && bridge.bridgeType != OppoBridgeType.NONE ? infoBridge.getSdkInfo() : null);
            } else {
                LogUtil.debug("cosa service is not available.");
            }
            // Runs whether or not the service proved usable, so the successor check follows every
            // bind outcome.
            checkSuccessor();
        }

        @Override
        public void onBindFailed() {
            LogUtil.debug("bind cosa service failed, service is not available.");
            checkSuccessor();
        }
    };
}
