package com.zalsabex.sdk;

import com.zalsabex.sdk.helper.BBLogger;
import com.google.gson.Gson;

/**
 * Declare this interface to mark POJOs that can be converted to a JSON string
 */
public interface JsonSerializable {

	/**
	 * Converts this object to a JSON string
	 * @return Returns a JSON string
	 */
	default String toJson() {
		String json;
		try {
			json = new Gson().toJson(this);
		} catch (Exception exception) {
			BBLogger.e(exception);
			// Any Gson failure is logged and turns into an empty JSON object, so callers never get
			// an exception.
			json = "{}";
		}

		return json;
	}
}
