/*
 * Connects QR scanning with native code. scanQRCode opens the scan activity. The host activity
 * must then pass its onActivityResult arguments to handleGameActivityResult. That method reads the
 * scanned URL and scene name from the result intent and hands them to the native
 * notifyQRScanResult.
 */
package com.tencent.pr.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.pr.qrcode.jni.QRCodeNativeCalls;
import com.tencent.pr.qrcode.scan.QRCodeScanActivity;

import org.json.JSONObject;

public class QRCodeHelper {
    public static final String TAG = "QRCodeHelper";

    private static final int DEFAULT_QRCODE_SIZE = 400;

    private static final int DEFAULT_QRCODE_WHITE_EDGE = 10;

    public static void scanQRCode(String sceneName, JSONObject scanParam){
        QRCodeScanActivity.launchScanActivity(sceneName, scanParam);
    }

    public static void handleGameActivityResult(int requestCode, int resultCode, Intent data){

        // Only a result for the scan request code with RESULT_OK is handled. A cancelled scan or
        // any other request is just logged.
        if(requestCode == QRCodeScanActivity.REQUEST_CODE_SCAN_CODE && resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "[QRCodeHelper] handleGameActivityResult -- data " + data);
            if (data != null) {
                String url = data.getStringExtra(QRCodeScanActivity.EXTRA_KEY_URL);
                String scene = data.getStringExtra(QRCodeScanActivity.EXTRA_KEY_SCENENAME);
                // The native side is notified when either value is non-empty, so one of the two
                // may arrive null or empty.
                if (!TextUtils.isEmpty(scene) || !TextUtils.isEmpty(url)){
                    QRCodeNativeCalls.notifyQRScanResult(url, scene);
                }
            } else {
                Log.d(TAG, "[QRCodeHelper] handleGameActivityResult -- data null but result ok");
            }
        } else {
            Log.d(TAG, "[QRCodeHelper] handleGameActivityResult exception -- data " + data
                    + " requestCode " + requestCode
                    + " resultCode " + resultCode);
        }
    }
}
