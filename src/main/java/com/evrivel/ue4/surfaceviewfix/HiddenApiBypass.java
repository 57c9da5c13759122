/*
 * Looks up VMRuntime and its setHiddenApiExemptions method once by reflection in startHiddenApi,
 * keeping both in static fields. addHiddenApiExemptions then passes one signature prefix to that
 * method. Before a successful startHiddenApi it does nothing, and failures in either method are
 * swallowed.
 */
package com.evrivel.ue4.surfaceviewfix;

import java.lang.reflect.Method;

/** Exempts hidden framework APIs from the runtime's access policy through VMRuntime.setHiddenApiExemptions. */
public class HiddenApiBypass {
	private static Object runtime;
	private static Method setExemptions;

	public static void startHiddenApi() {
		try {
			Class<?> vmRuntime = Class.forName("dalvik.system.VMRuntime");
			runtime = vmRuntime.getDeclaredMethod("getRuntime").invoke(null);
			setExemptions = vmRuntime.getDeclaredMethod("setHiddenApiExemptions", String[].class);
		} catch (Throwable e) {
			runtime = null;
			setExemptions = null;
		}
	}

	public static void addHiddenApiExemptions(String signaturePrefix) {
		if (setExemptions == null) return;
		try {
			setExemptions.invoke(runtime, (Object) new String[]{signaturePrefix});
		} catch (Throwable e) {
			// the exemption stays off
		}
	}
}
