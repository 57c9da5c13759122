/*
 * Connects string-based plugin calls to the AppsFlyer SDK. Each public method takes a JSON
 * parameter string and a sequence ID, does its work, and sends an INTLExtendResult with id 1301
 * through IT.onPluginRetCallback, tagged with that sequence ID. The methods read the current
 * activity from INTLSDK.getActivity() on every call. Invite-link generation is asynchronous:
 * generateInviteLinkUrl returns at once, and the link arrives later through the LinkGenerator
 * listener. That listener also sends an analytics event, built from the same parameters, through
 * reportOneLinkGeneratingResponse.
 */
package com.fenvitix.extend;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.share.LinkGenerator;
import com.appsflyer.share.ShareInviteHelper;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.extend.INTLExtendResult;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsFlyerExtend {
	public AppsFlyerExtend(String sequenceID) {
		INTLLog.i("[ " + sequenceID + "] AppsFlyerExtend initialize");
	}

	/**
	 * Returns the UID and reports it too. A missing activity or a null UID both become the empty
	 * string, which sets ret_code_ 3. A non-empty UID sets code 0 and is both ret_msg_ and the
	 * return value.
	 */
	public String getAppsFlyerUID(String jsonParam, String seqID) {
		INTLLog.i("[ " + seqID + "] AppsFlyerExtend getAppsFlyerUID");

		INTLExtendResult ret = new INTLExtendResult(1301, 0, "AppsFlyer", "getAppsFlyerUID");
		ret.ret_msg_ = "";

		Activity activity = INTLSDK.getActivity();
		String appsFlyerUID = null;
		if (activity == null) {
			INTLLog.e("getAppsFlyerUID error, INTLSDK.getActivity() is null");
			appsFlyerUID = "";
		} else {
			appsFlyerUID = AppsFlyerLib.getInstance().getAppsFlyerUID(activity);
		}

		if (appsFlyerUID == null) {
			appsFlyerUID = "";
		}
		ret.ret_msg_ = appsFlyerUID;
		if (appsFlyerUID.isEmpty()) {
			ret.ret_code_ = 3;
		} else {
			ret.ret_code_ = 0;
		}

		IT.onPluginRetCallback(1301, ret, seqID);
		return appsFlyerUID;
	}

	/**
	 * Always returns an empty string, so callers get the link only through the callback sent from
	 * generateInviteUrl.
	 */
	public String generateInviteLinkUrl(String jsonParams, String seqID) {
		INTLLog.i("[ " + seqID + "] AppsFlyerExtend generateInviteLinkUrl paramsJson : " + jsonParams);
		generateInviteUrl(jsonParams, seqID);
		return "";
	}

	/**
	 * On malformed JSON, channel and referrerId stay empty strings and the invite is still logged.
	 * The callback always carries code 0 with the raw input as its message, and the method returns
	 * null.
	 */
	public String logInvite(String jsonParams, String seqID) {
		String referenceID = "";
		INTLExtendResult ret = new INTLExtendResult(1301, 0, "AppsFlyer", "logInvite");
		ret.ret_msg_ = jsonParams;

		INTLLog.i("[ " + seqID + "] AppsFlyerExtend logInvite paramsJson : " + jsonParams);
		String channel = "";

		try {
			JSONObject jsonObject = new JSONObject(jsonParams);
			channel = jsonObject.optString("channel");
			referenceID = jsonObject.optString("referrerId");
		} catch (JSONException e) {
			INTLLog.i("generateInviteUrl JSONException : " + e);
		}

		HashMap<String, String> params = new HashMap<>();
		params.put("referrerId", referenceID);
		Context context = INTLSDK.getActivity().getApplicationContext();
		ShareInviteHelper.logInvite(context, channel, params);
		IT.onPluginRetCallback(1301, ret, seqID);
		return null;
	}

	/**
	 * Copies every top-level key as a string, so {"price":9.99} gives "9.99" and nested objects
	 * become their JSON text. If parsing fails, the map stays empty and the event is still logged.
	 */
	public String logEvent(String jsonParams, String seqID) {
		INTLExtendResult ret = new INTLExtendResult(1301, 0, "AppsFlyer", "logEvent");
		ret.ret_msg_ = jsonParams;
		INTLLog.i("[ " + seqID + "] AppsFlyerExtend logEvent paramsJson : " + jsonParams);
		Map<String, Object> eventValues = new HashMap<String, Object>();
		try {
			JSONObject obj = new JSONObject(jsonParams);
			Iterator<String> it = obj.keys();
			while (it.hasNext()) {
				String key = it.next();
				eventValues.put(key, obj.optString(key));
			}
		} catch (JSONException e) {
			INTLLog.i("appsFlyerLogEvent JSONException : " + e);
		}
		Context context = INTLSDK.getActivity().getApplicationContext();
		// The event type is fixed to PURCHASE, whatever keys the input holds.
		AppsFlyerLib.getInstance().logEvent(context, AFInAppEventType.PURCHASE, eventValues);
		IT.onPluginRetCallback(1301, ret, seqID);
		return null;
	}

	/**
	 * Without an activity it reports code 9999 at once and requests no link. Otherwise it fills
	 * the LinkGenerator and jsonObject_report with the same values, then starts the asynchronous
	 * request.
	 */
	private void generateInviteUrl(String paramsJson, final String sequenceID) {
		String channel = "";
		String campaign = "";
		Activity currentActivity = INTLSDK.getActivity();
		if (currentActivity == null) {
			INTLLog.e("generateInviteUrl error, INTLSDK.getActivity() is null");
			INTLExtendResult ret = new INTLExtendResult(1301, 9999, "AppsFlyer", "generateInviteLinkUrl");
			ret.ret_msg_ = "";
			IT.onPluginRetCallback(1301, ret, sequenceID);
			return;
		}
		Context context = currentActivity.getApplicationContext();
		final LinkGenerator linkGenerator = ShareInviteHelper.generateInviteUrl(context);
		// Declared final so that both listener methods can pass it to the analytics report.
		final JSONObject jsonObject_report = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject(paramsJson);
			campaign = jsonObject.optString("campaign");
			channel = jsonObject.optString("channel");

			// an error while copying the parameters only stops the copying
			try {
				Iterator<String> it = jsonObject.keys();
				while (it.hasNext()) {

					String key = it.next();
					String value = jsonObject.optString(key);
					INTLLog.i("Parameter for generateInviteUrl:" + key + "=" + value);
					// Only exact lowercase campaign and channel are kept out of the user
					// parameters, because they go through setCampaign and setChannel below. The
					// renaming that follows ignores case, so a key "CHANNEL" is added as a
					// parameter and reported as "Channel".
					if ((!"campaign".equals(key)) && (!"channel".equals(key))) {
						linkGenerator.addParameter(key, value);
					}

					if ("channel".equals(key.toLowerCase())) {
						key = "Channel";
					} else if ("campaign".equals(key.toLowerCase())) {
						key = "Campaign";
					}
					jsonObject_report.put(key, value);
				}
			} catch (Exception e) {
			}

			Activity activity = INTLSDK.getActivity();
			String appsFlyerUID;
			if (activity == null) {
				INTLLog.e("getAppsFlyerUID error, INTLSDK.getActivity() is null");
				appsFlyerUID = "";
			} else {
				appsFlyerUID = AppsFlyerLib.getInstance().getAppsFlyerUID(activity);
			}
			if (appsFlyerUID == null) {
				appsFlyerUID = "";
			}
			// Two names carry each value: deep_link_sub10 and af_sub3 carry the UID,
			// deep_link_sub9 and af_sub2 carry the guest ID, and af_sub1 carries the logged-in
			// openid or an empty string.
			linkGenerator.addParameter("deep_link_sub10", appsFlyerUID);

			String guestID = IT.getGuestId(IT.createSequenceId());
			linkGenerator.addParameter("deep_link_sub9", guestID);
			jsonObject_report.put("deep_link_sub10", appsFlyerUID);
			jsonObject_report.put("deep_link_sub9", guestID);

			String userID = INTLSDK.Auth.getAuthResult().openid_;
			if (userID == null) {
				userID = "";
			}
			linkGenerator.addParameter("af_sub1", userID);
			linkGenerator.addParameter("af_sub2", guestID);
			linkGenerator.addParameter("af_sub3", appsFlyerUID);

			jsonObject_report.put("af_sub1", userID);
			jsonObject_report.put("af_sub2", guestID);
			jsonObject_report.put("af_sub3", appsFlyerUID);

		} catch (JSONException e) {
			INTLLog.i("generateInviteUrl JSONException : " + e);
		}


		// Also reached after a JSON error. In that case campaign and channel are empty strings,
		// and the generator and report may lack the extra parameters.
		linkGenerator.setCampaign(campaign);
		linkGenerator.setChannel(channel);

		INTLLog.i("Link params:" + linkGenerator.getUserParams().toString());
		linkGenerator.generateLink(context, new LinkGenerator.ResponseListener() {
			@Override
			public void onResponse(String s) {
				INTLLog.i("Share invite link: " + s);
				INTLExtendResult ret = new INTLExtendResult(1301, 0, "AppsFlyer", "generateInviteLinkUrl");
				// An empty link counts as a failure and sends code 3. Because the report's success
				// flag is ret_code_ == 0, it is also reported with result 12.
				if (TextUtils.isEmpty(s)) {
					INTLLog.i("[INTLExtendAppsFlyer] appsFlyer Invite link url is nil");
					ret.ret_code_ = 3;
				}
				ret.ret_msg_ = s;
				IT.onPluginRetCallback(1301, ret, sequenceID);


				reportOneLinkGeneratingResponse(ret.ret_code_ == 0, s, jsonObject_report);
			}

			@Override
			public void onResponseError(String s) {
				INTLLog.i("onResponseError called : " + s);
				INTLExtendResult ret = new INTLExtendResult(1301, 9999, "AppsFlyer", "generateInviteLinkUrl");
				ret.ret_msg_ = s;
				IT.onPluginRetCallback(1301, ret, sequenceID);
				reportOneLinkGeneratingResponse(false, s, jsonObject_report);
			}
		});
		return;
	}

	/**
	 * Copies every report entry as a string value. On success it adds af_one_link_generated with
	 * the link and Deeplink_result 11; otherwise it adds only Deeplink_result 12. It then sends
	 * everything as the UADeeplink event.
	 */
	private void reportOneLinkGeneratingResponse(boolean success, String responseContent, JSONObject jsonObject_report) {
		if (jsonObject_report != null) {
			HashMap<String, String> eventValues = new HashMap<String, String>(jsonObject_report.length());
			Iterator<String> it = jsonObject_report.keys();
			while (it.hasNext()) {
				String key = it.next();
				eventValues.put(key, jsonObject_report.optString(key));
			}

			if (success) {
				eventValues.put("af_one_link_generated", responseContent);
				eventValues.put("Deeplink_result", "11");
			} else {
				eventValues.put("Deeplink_result", "12");
			}

			INTLSDK.Analytics.reportAFDeepLinkEvent("UADeeplink", eventValues, "");
		}
	}
}
