/*
 * One vendor service adapter in a chain: checkVendorServer looks for its service and, whatever the
 * outcome, checkSuccessor hands detection on to the next adapter. What a connected adapter finds is
 * told to vendorCallback. The query and update methods answer nothing until a subclass connects.
 */
package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class VendorBase {
    public VendorCallback vendorCallback;
    /** Checked after this adapter, connected or not; null ends the chain. */
    public VendorBase successor;

    public void checkSuccessor() {
        if (successor != null) {
            if (successor.vendorCallback == null) {
                successor.vendorCallback = vendorCallback;
            }
            successor.checkVendorServer();
        }
    }

    /** {"<key>":"<data>"}; the bridge type names the service the JSON is meant for. */
    public String gameInfoToJson(int key, String data, VendorBridgeType type) {
        HashMap<Integer, String> map = new HashMap<>();
        map.put(key, data);
        return gameInfoMapToJson(map, type);
    }

    public String gameInfoMapToJson(HashMap<Integer, String> map, VendorBridgeType type) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<Integer, String> entry : map.entrySet()) {
                json.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        } catch (Exception e) {
            LogUtil.error("game info to json failed for " + type);
        }
        return json.toString();
    }

    public abstract void checkVendorServer();

    public VendorErrCode isAvailable() {
        return VendorErrCode.OPPO_MOBILE_NOT_SUPPORT_SDK;
    }

    public String getSystemData(VendorKey key, String data) {
        return null;
    }

    public void updateGameInfo(String jsonData) {
    }

    public void updateGameInfo(int key, String data) {
    }

    public void updateGameInfo(HashMap<Integer, String> map) {
    }

    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.NONE;
    }

    public void updateGameInfoToSSP(int key, String data) {
    }

    public void updateGameInfoToSSP(HashMap<Integer, String> map) {
    }

    public String getSSPHardwareData() {
        return null;
    }

    public boolean isSSPAvailable() {
        return false;
    }
}
