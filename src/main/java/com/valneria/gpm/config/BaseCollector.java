/*
 * Builds, at most once per collector, a device profile for subclasses to match against rules. The
 * profile holds manufacturer, model, GPU vendor and renderer, platform string, OS version, memory
 * and CPU figures. Text fields are trimmed and lower-cased with the English locale, so later
 * comparisons ignore case and surrounding spaces. Subclasses call fillInfo before reading
 * cachedInfo.
 */
package com.valneria.gpm.config;

import android.content.Context;

import com.valneria.gpm.apm.EngineMetaInfoHandler;
import com.valneria.gpm.util.AppConfig;
import com.valneria.gpm.util.Logger;
import com.valneria.gpm.jni.GPMNativeHelper;

import java.util.Locale;

public class BaseCollector {
	protected Context context = null;
	/**
	 * Stays null until the first fillInfo call, then is reused unchanged by later calls.
	 */
	protected StringScanner.DeviceProfile cachedInfo = null;
	protected AppConfig settings;
	
	protected BaseCollector(Context ct, AppConfig cfg) {
		context = ct;
		settings = cfg;
	}

	protected void fillInfo(String vendor, String render) {
		// Later calls skip this block, so the vendor and render passed after the first call are
		// ignored.
		if (cachedInfo == null) {
			cachedInfo = new StringScanner.DeviceProfile();
			
			cachedInfo.manufacturer = settings.manufacturer.trim().toLowerCase(Locale.ENGLISH);
			if (cachedInfo.manufacturer == null) {
				cachedInfo.manufacturer = "";
			}
			
			cachedInfo.model = settings.model.trim().toLowerCase(Locale.ENGLISH);
			if (cachedInfo.model == null) {
				cachedInfo.model = "";
			}
			
			if (vendor != null) {
				cachedInfo.gpuVendor = vendor.trim().toLowerCase(Locale.ENGLISH);
			}
			
			if (render != null) {
				cachedInfo.gpuRender = render.trim().toLowerCase(Locale.ENGLISH);
			}
			
			// Fall back to the GPU info reported by the engine
			if (cachedInfo.gpuVendor == null || cachedInfo.gpuRender == null) {
				// If either string is missing, both are overwritten with the engine's values, and
				// the one that was passed in is discarded.
				EngineMetaInfoHandler.GpuInfo gpuInfo = EngineMetaInfoHandler.getGpuInfo(context, false);
				cachedInfo.gpuVendor = gpuInfo.getVendor().trim().toLowerCase(Locale.ENGLISH);
				cachedInfo.gpuRender = gpuInfo.getRender().trim().toLowerCase(Locale.ENGLISH);
			}
			
			if (cachedInfo.gpuVendor == null) {
				cachedInfo.gpuVendor = "";
			}
			
			if (cachedInfo.gpuRender == null) {
				cachedInfo.gpuRender = "";
			}
			
			Logger.debug(String.format("Vendor: %s, Render: %s", cachedInfo.gpuVendor, cachedInfo.gpuRender));
			cachedInfo.platformInfo = GPMNativeHelper.getPlatformInfo();
			if (cachedInfo.platformInfo == null) {
				cachedInfo.platformInfo = "";
			}
			
			// Normalized only after the null guard, so an absent native result becomes an empty
			// string instead of being trimmed.
			cachedInfo.platformInfo = cachedInfo.platformInfo.trim().toLowerCase(Locale.ENGLISH);
			
			
			cachedInfo.osVersion = AppConfig.getOsVersion();
			cachedInfo.osVersion = cachedInfo.osVersion.trim().toLowerCase(Locale.ENGLISH);
			if (cachedInfo.osVersion == null) {
				cachedInfo.osVersion = "";
			}

			// Round the memory size up to a multiple of 1024
			cachedInfo.ramSize = ((int) settings.totalMemory + 1023) / 1024 * 1024;
			cachedInfo.cpuCount = settings.cpuCount;
			cachedInfo.cpuFrequency = (int) settings.cpuFrequency;
			// Frequencies below 100, including 0, are replaced with 3000.
			if (cachedInfo.cpuFrequency < 100) {
				cachedInfo.cpuFrequency = 3000;
			}
			cachedInfo.extra = 1024;
			
			Logger.info(cachedInfo.toString());
		}
	}
}
