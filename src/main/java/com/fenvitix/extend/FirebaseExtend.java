/*
 * Wraps two Firebase Analytics calls for the plugin bridge, and each reports an INTLExtendResult
 * with id 1301 through IT.onPluginRetCallback, tagged with the caller's sequence ID. Both get the
 * analytics instance from the current activity's application context on every call.
 */
package com.fenvitix.extend;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.extend.INTLExtendResult;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseExtend {
	private static final String TAG = "Firebase";

	public FirebaseExtend(String sequenceID) {
		INTLLog.i("[ " + sequenceID + "] Firebase Extend initialize");

	}

	/**
	 * Returns null at once and sends the instance ID later. On success it goes into ret_msg_ with
	 * code 0. On failure the same result object is sent, still with code 0 and without ret_msg_
	 * set here.
	 */
	public String getInstanceIDAsync(String jsonParam, String seqID) {
		final INTLExtendResult result = new INTLExtendResult(1301, 0, "Firebase", "getInstanceIDAsync");
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(INTLSDK.getActivity().getApplicationContext());
		// Copied into a final local so the anonymous listeners can use it.
		final String sequenceID = seqID;
		mFirebaseAnalytics.getAppInstanceId()
			.addOnCompleteListener(new OnCompleteListener<String>() {
				@Override
				public void onComplete(Task<String> task) {
					// failed tasks are reported by the failure listener
					if (!task.isSuccessful()) {
						return;
					}
					INTLLog.i("[ " + sequenceID + "] INTLFirebase getInstanceID is: " + task.getResult());
					result.ret_msg_ = task.getResult();
					IT.onPluginRetCallback(1301, result, sequenceID);
				}
			})
			.addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception exception) {
					IT.onPluginRetCallback(1301, result, sequenceID);
				}
			});

		return null;
	}

	public String setUserProperty(String jsonParam, String seqID) {
		INTLLog.d("[ " + seqID + " ] " + TAG + " setUserProperty invoked, params: " + jsonParam);
		INTLExtendResult result = new INTLExtendResult(1301, 0, "Firebase", "setUserProperty");
		result.ret_msg_ = "set user property success";

		String name = null;
		String value = null;

		try {
			JSONObject jsonObj = new JSONObject(jsonParam);
			name = jsonObj.getString("name");
			value = jsonObj.getString("value");
		} catch (JSONException e) {
		}

		// A missing or empty name gives code 11, and nothing is set. For example, {"value":"x"}
		// throws when reading name, which leaves both fields null and lands here.
		if (name == null || name.length() <= 0) {
			result.ret_code_ = 11;
			result.ret_msg_ = "invalid arguments";
		} else {
			FirebaseAnalytics.getInstance(INTLSDK.getActivity().getApplicationContext()).setUserProperty(name, value);
			// For example, {"name":"level"} fails only when reading value, so the property is set
			// with null and the message becomes the delete message.
			if (value == null) {
				result.ret_msg_ = "delete user property success";
			}
		}
		INTLLog.i("[ " + seqID + " ] " + TAG + " setUserProperty: " + result.ret_msg_);
		IT.onPluginRetCallback(1301, result, seqID);
		return "";
	}

}
