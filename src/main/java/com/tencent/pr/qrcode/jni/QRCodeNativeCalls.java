/*
 * scanQRCode turns a scene's JSON parameter string into a JSONObject and starts a scan.
 * notifyQRScanResult is implemented in native code and receives the scanned URL and scene.
 */
package com.tencent.pr.qrcode.jni;

import android.text.TextUtils;

import com.tencent.pr.qrcode.QRCodeHelper;
import com.tencent.pr.qrcode.QRCodeLoggerTool;

import org.json.JSONObject;

public class QRCodeNativeCalls {

    public static void scanQRCode(String sceneName, String param){
        QRCodeLoggerTool.i(QRCodeHelper.TAG, "NativeCalls#scanQRCode " + sceneName + " " + param);
        JSONObject jsonObject = null;
        if(!TextUtils.isEmpty(param)){
            // Malformed JSON is logged and the scan still starts with a null parameter object, the
            // same as for empty input.
            try {
                jsonObject = new JSONObject(param);
            } catch (Exception e) {
                QRCodeLoggerTool.e(QRCodeHelper.TAG, "scanQRCode error - " + param, e);
            }
        }
        QRCodeHelper.scanQRCode(sceneName, jsonObject);
    }

    public static native int notifyQRScanResult(String url, String sceneName);
}
