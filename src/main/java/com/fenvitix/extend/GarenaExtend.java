/*
 * Exposes guest reset and platform binding lookup from the GGPlatform SDK to the plugin bridge.
 * Each outcome is reported as an INTLExtendResult with id 1301 through IT.onPluginRetCallback,
 * tagged with the caller's sequence ID. GarenaUtil.initialize runs in the constructor, so it runs
 * before any method of that instance. Both methods return null, and the binding lookup delivers
 * its result later from an HTTP callback.
 */
package com.fenvitix.extend;

import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.networking.HttpRequestTask;
import com.zalsabex.sdk.networking.service.AuthService;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.extend.INTLExtendResult;
import com.fenvitix.common.GarenaPlatformAccountBindingInfo;
import com.fenvitix.common.GarenaUtil;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import org.json.JSONObject;

public class GarenaExtend {
	public GarenaExtend(String sequenceID){
		INTLLog.i("[ " + sequenceID + "] Garena Extend initialize");
		GarenaUtil.initialize(sequenceID);
	}

	/**
	 * Needs an activity. With one, it resets the guest and reports code 0; without one, it reports
	 * code 17 and resets nothing.
	 */
	public String resetGuest(String jsonParam, String seqID){
		if (INTLSDK.getActivity() != null) {
			GGPlatform.GGResetGuest(INTLSDK.getActivity());
			INTLLog.i("[ " + seqID + "] resetGuest");
			IT.onPluginRetCallback(1301, new INTLExtendResult(1301, 0, "Garena", "resetGuest"), seqID);
		} else {
			INTLLog.e("[ " + seqID + "] must execute INTLlatform.initialize() first !!!");
			IT.onPluginRetCallback(1301, new INTLExtendResult(1301, 17, "Garena", "resetGuest"), seqID);
		}
		return null;
	}

	/**
	 * Requires a current session that has a token value; otherwise it reports code 10 at once.
	 * With a token, the lookup runs through AuthService, and the result is sent from onCompleted
	 * after this method has returned.
	 */
	public String requestPlatformBindingInfo(String jsonParam, final String seqID) {
		INTLLog.i("[" + seqID + "] begin requestPlatformBindingInfo " + jsonParam);
		GGLoginSession session = GGLoginSession.getCurrentSession();
		if(session != null && session.getTokenValue() != null) {
			String token = session.getTokenValue().getAuthToken();
			// The main platform id is mapped to its sub-channel and captured as final so the callback
			// can build the binding info from it.
			String mainChl = GarenaUtil.getSubChannelById(session.getTokenValue().getMainPlatform());
			final String localMainChl = mainChl;
			AuthService.getAppPlatformBindInfo(token, new HttpRequestTask.JSONObjectCallback() {
				@Override
				public void onCompleted(JSONObject jsonObject) {
					INTLLog.i("[" + seqID + "] getAppPlatformBindInfo returned " + jsonObject.toString());
					// The initial code 1 is always overwritten. error_token is checked first and
					// gives 10; error_params, or a response the info cannot be built from, gives
					// 9999; otherwise 0.
					INTLExtendResult result = new INTLExtendResult(1301, 1, "Garena", "requestPlatformBindingInfo");
					String errorString = "";
					if(jsonObject.has("error_token")) {
						try {
							// If the key exists but cannot be read as a string, errorString stays
							// empty, and the code is still 10.
							errorString = jsonObject.getString("error_token");
						} catch (Exception e) {
							INTLLog.w("[" + seqID + "] error parsing requestPlatformBindingInfo result " + e.getMessage());
						}
						result.ret_code_ = 10;
						result.ret_msg_ = errorString;
					} else if(jsonObject.has("error_params")) {
						try {
							// If reading fails here, the message is empty and the code is still
							// 9999.
							errorString = jsonObject.getString("error_params");
						} catch (Exception e) {
							INTLLog.w("[" + seqID + "] error parsing requestPlatformBindingInfo result " + e.getMessage());
						}
						result.ret_code_ = 9999;
						result.ret_msg_ = errorString;
					} else {
						result.ret_code_ = 0;
						try {
							// If building the info throws, the code becomes 9999 and ret_msg_ is
							// left unset.
							GarenaPlatformAccountBindingInfo info = new GarenaPlatformAccountBindingInfo(jsonObject, localMainChl);
							result.ret_msg_ = info.toJSONString();
						} catch (Exception e) {
							INTLLog.w("[" + seqID + "] error parsing requestPlatformBindingInfo result " + e.getMessage());
							result.ret_code_ = 9999;
						}
					}
					IT.onPluginRetCallback(1301, result, seqID);
				}
			});
		} else {
			INTLLog.w("[ " + seqID + "] requestPlatformBindingInfo fail to get garena session ");
			IT.onPluginRetCallback(1301, new INTLExtendResult(1301, 10, "Garena", "requestPlatformBindingInfo"), seqID);
		}

		return null;
	}

}
