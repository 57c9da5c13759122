/*
 * Holds a fixed, shared table of expansion file entries, each recording whether it is a main file,
 * its version string and its size.
 */
package com.ixtefen.game.nfsm;

public class OBBData {
	public static final String AppType = "";
	public static final XAPKFile[] xAPKS = {
			// main
			new XAPKFile(true, "3021867", 1610612665L),
			// patch
			new XAPKFile(false, "3021867", 1610612418L),
			new XAPKFile(true, "3021867", 734392701L) };

	public static class XAPKFile {
		public final boolean mIsMain;
		public final String mFileVersion;
		public final long mFileSize;

		/**
		 * Package-private, so only code in this package can create entries.
		 */
		XAPKFile(boolean isMain, String fileVersion, long fileSize) {
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}
	}
}
