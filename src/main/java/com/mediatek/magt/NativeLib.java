/*
 * Loads native magtsdk on class init and declares two native calls taking an init cache.
 */
package com.mediatek.magt;

public abstract class NativeLib
{
	static
	{
		System.loadLibrary("magtsdk");
	}
	
	public static native int initMAGTNativeData(final MAGTInitCache initCache);
	
	public static native byte[] loadMAGTNativeLicData(final MAGTInitCache initCache, final byte[] decryptKey);
}
