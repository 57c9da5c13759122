package com.evrivel.ue4;

import android.util.Log;

/** Tagged log lines of the engine's Java side. */
public class Logger {
	private final String tag;
	private final String subTag;

	public Logger(String tag, String subTag) {
		this.tag = tag;
		this.subTag = subTag;
	}

	public void debug(String message) {
		Log.d(tag, subTag + ": " + message);
	}

	public void verbose(String message) {
		Log.v(tag, subTag + ": " + message);
	}
}
