package com.zalsabex.sdk;

/**
 * Package name constants for third party Apps
 */
public class PackageConstants {

	//Social App Package Names
	public static final String LINE = "jp.naver.line.android";
	public static final String TWITTER = "com.twitter.android";
	public static final String FACEBOOK = "com.facebook.katana";
	public static final String VK = "com.vkontakte.android";

	//Garena App Package Names
	public static final String GAS = "com.ixtefen.gas";
	public static final String GAS_LITE = "com.ixtefen.gaslite";

	//TikTok App Package Names
	public static final String TIKTOK_MUSICALLY = "com.zhiliaoapp.musically";
	/**
	 * TikTok has two package names listed here, so a presence check has to try each one.
	 */
	public static final String TIKTOK_TRILL = "com.ss.android.ugc.trill";

}
