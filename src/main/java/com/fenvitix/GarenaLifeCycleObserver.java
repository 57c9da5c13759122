/*
 * Handles activity lifecycle and wakeup callbacks for the Garena channel, and only three of them
 * do any work. onCreate initializes the Garena helper with a null argument. onActivityResult sends
 * each result either to the payment platform or to GGPlatform. notifyReceiveIntent turns a launch
 * bundle carried by an intent into an auth plugin result and passes it to IT.onPluginRetCallback.
 * No state is kept between calls; the only field is the PARAMS key constant.
 */
package com.fenvitix;

import android.content.Intent;
import android.os.Bundle;

import com.zalsabex.sdk.GGPlatform;
import com.ixtefen.pay.android.GGAndroidPaymentPlatform;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.common.GarenaUtil;
import com.fenvitix.core.interfaces.ILifeCycle;
import com.fenvitix.core.interfaces.IWakeup;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import org.json.JSONException;
import org.json.JSONObject;

public class GarenaLifeCycleObserver implements ILifeCycle, IWakeup {

    /**
     * Key under which the open-id JSON is nested, as a string, inside the wakeup result's extra
     * JSON.
     */
    public static final String PARAMS = "params";

    @Override
    public void onStart() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Garena payment request code
        if (requestCode == 4658) {
            GGAndroidPaymentPlatform.onActivityResult(data);
        } else {
            // Any request code other than 4658 goes to GGPlatform, which needs the SDK activity;
            // if no activity is set yet, the result is only logged and dropped.
            if (INTLSDK.getActivity() != null) {
                GGPlatform.handleActivityResult(INTLSDK.getActivity(), requestCode, resultCode, data);
            } else {
                INTLLog.i("INTLSDK not initialized !");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        GarenaUtil.initialize(null);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }


    @Override
    public void notifyReceiveIntent(Intent intent) {
        INTLLog.i("notifyReceiveIntent start");
        try {
            if (intent != null) {
                // Nothing is reported unless the intent carries this launch bundle, and any of the
                // three strings read from it may be null.
                Bundle wakeupBundle = intent.getBundleExtra("com.ixtefen.msdk.game_launch_bundle");
                if (wakeupBundle != null) {
                    String scenarioArg = wakeupBundle.getString("com.ixtefen.msdk.game_launch_media_tag");
                    String openIdArg = wakeupBundle.getString("com.ixtefen.msdk.game_launch_open_id");
                    String fromOpenidArg = wakeupBundle.getString("com.ixtefen.msdk.game_launch_open_id_source");
                    INTLLog.i("Garena wakeup media_tag_name : " + scenarioArg + ", open_id : " + openIdArg
                            + ", fromOpenid : " + fromOpenidArg);

                    // The result is tagged with channel "Garena" and channel id 10 under a fresh
                    // sequence id, and that same id is passed again as the callback's sequence
                    // argument.
                    INTLAuthPluginResult intlAuthResult = new INTLAuthPluginResult();
                    intlAuthResult.seq_id_ = IT.createSequenceId();
                    intlAuthResult.channel_ = "Garena";
                    intlAuthResult.channelid_ = 10;

                    JSONObject nativeParams = new JSONObject();
                    // open_id and from_open_id are added only when non-empty, while platform is
                    // always set to "0".
                    if (EmptyUtils.isNonEmpty(openIdArg)) {
                        nativeParams.put("open_id", openIdArg);
                    }

                    if (EmptyUtils.isNonEmpty(fromOpenidArg)) {
                        nativeParams.put("from_open_id", fromOpenidArg);
                    }

                    nativeParams.put("platform", "0");
                    JSONObject nativeData = new JSONObject();
                    // params stores nativeParams as text rather than as an object, so the extra
                    // JSON holds nested JSON as a string, e.g.
                    // {"params":"{\"open_id\":\"x\",\"platform\":\"0\"}","game_data":"..."}.
                    nativeData.put(PARAMS, nativeParams.toString());

                    // If the media tag is null, org.json's put removes the game_data key instead
                    // of storing a null value.
                    nativeData.put("game_data", scenarioArg);
                    intlAuthResult.extra_json_ = nativeData.toString();
                    IT.onPluginRetCallback(104, intlAuthResult, intlAuthResult.seq_id_);
                }
            } else {
                INTLLog.e("Garena notifyReceiveIntent is null ");
            }
        } catch (JSONException e) {
            INTLLog.e("Garena notifyReceiveIntent json op error : " + e.getMessage());
        }
    }
}
