/*
 * Loads a native library by name after staging a replacement lib<name>.so in the app's private
 * ExternalLib directory. Before anything is staged there, that directory and the class loader are
 * passed to TinkerLoadLibrary.installNativeLibraryPath. Non-Shipping builds copy the .so from
 * UE4Game/<project>/ under the external files directory. Shipping builds only promote a pending
 * lib<name>.so.tmp, and only when the first three numbers in version.txt match the manifest's
 * ProjectVersion. isShipping fills projectName, which getExternalSoFile reads, so load calls it
 * before copying. If loading throws, the staged file is deleted.
 */
package com.evrivel.ue4;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public class LibraryLoader
{
	private final static String TAG = "ExternalSo";
	/**
	 * init and tinkerEnable cache the result of installNativeLibraryPath, so the install is tried
	 * at most once per process and later calls return that first result, even a failure.
	 */
	private static boolean init = false;
	private static boolean tinkerEnable = false;
	/**
	 * Stays empty until isShipping runs. It then holds the last dot-separated part of the package
	 * name, so "com.evrivel.mygame" gives "mygame".
	 */
	private static String projectName = "";
	private static String dstDirName = "ExternalLib";

	/**
	 * Deletes any staged lib<name>.so first, so when no external file exists the private copy is
	 * removed rather than left over. Returns true only when a copy succeeded.
	 */
	private static boolean copyExternalSo(String libName) {
		File externalSoFile = getExternalSoFile(libName);
		externalSoFile.getPath();
		boolean soFileExist = externalSoFile.exists();
		Context mContext = GameApplication.getContext();
		String strDstDir = String.format("%s/lib%s.so", new File(mContext.getDir(dstDirName, Context.MODE_PRIVATE).getAbsolutePath()).getPath(), libName);
		File dstFile = new File(strDstDir);
		if (dstFile.exists()) {
			dstFile.delete();
		}
		if (soFileExist) {
			return copyFile(externalSoFile.getPath(), strDstDir);
		}
		return false;
	}

	/**
	 * Copies in 1 KB chunks. On any exception the partial destination is deleted, and finally
	 * closes whichever streams an exception kept from the explicit closes.
	 */
	private static boolean copyFile(String srcPath, String strDstDir){
	   FileInputStream srcfile = null;
	   FileOutputStream dstfile = null;
	   try{
		  String logString = String.format("copy so from %s to %s", srcPath, strDstDir);
	      int byteread = 0;
          srcfile = new FileInputStream(srcPath);
          dstfile = new FileOutputStream(strDstDir);
          byte[] buffer = new byte[1024];
          while ((byteread = srcfile.read(buffer)) != -1) {
            dstfile.write(buffer, 0, byteread);
          }
          dstfile.close();
          srcfile.close();
	      return true;
	   }catch (Exception e) { 
		  Log.e(TAG, "copy so failed: " + e.getMessage(), e);
		  new File(strDstDir).delete();
		  return false;
	   }finally {
		  closeQuietly(dstfile);
		  closeQuietly(srcfile);
	   }
	}

	/**
	 * Swallows close errors so cleanup in finally blocks cannot change the method's outcome.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (Exception e) {
			e.getMessage();
		}
	}

	private static File getExternalSoFile(String libName) {
		// With project "mygame" and lib "UE4" this resolves to <external files
		// dir>/UE4Game/mygame/libUE4.so.
		String strDstDir = String.format("UE4Game/%s/lib%s.so", projectName, libName);
		// The app's own external folder, which other apps cannot write, not shared storage
		File rootPath = GameApplication.getContext().getExternalFilesDir(null);
		return new File(rootPath, strDstDir);
	}

	private static boolean installNativeLibraryPath() {
		if (init) return tinkerEnable;

		init = true;
		tinkerEnable = false;
		try {
			Context mContext = GameApplication.getContext();
			File libDir = new File(mContext.getDir(dstDirName, Context.MODE_PRIVATE).getAbsolutePath());
			libDir.mkdirs();
			TinkerLoadLibrary.installNativeLibraryPath(GameActivity.class.getClassLoader(), libDir);
			tinkerEnable = true;
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
		return tinkerEnable;
	}

	/**
	 * Returns true only when the manifest meta-data BuildConfiguration equals "Shipping". Any
	 * exception, including absent meta-data, gives false.
	 */
	private static boolean isShipping() {
		boolean bRes = false;
		try {
			Context mContext = GameApplication.getContext();
			final String packageName = mContext.getPackageName();
			// A side effect that getExternalSoFile depends on.
			projectName = packageName.substring(packageName.lastIndexOf('.') + 1);
			BaseBundle metaData = mContext.getPackageManager()
					.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (metaData.containsKey("com.evrivel.ue4.GameActivity.BuildConfiguration"))
			{
				String buildConfig = metaData.getString("com.evrivel.ue4.GameActivity.BuildConfiguration");
				bRes = buildConfig.equals("Shipping");
			}
		} catch (Exception e) {
		  e.getMessage();
		}
		return bRes;
	}


    /**
     * Both branches skip staging when the install failed. In non-Shipping builds a pending .tmp is
     * promoted after the copy and so replaces the freshly copied file.
     */
    public static void load(String libName) {
		boolean useDownloadedSo = useDownloadSO();
		boolean bShipping = isShipping();
		if (bShipping) {
			if (useDownloadedSo && installNativeLibraryPath()) {
				renameExternalSo(libName);
			}
		} else {
			// Copy so from external directory to the private directory
			if (installNativeLibraryPath()) {
				copyExternalSo(libName);
				renameExternalSo(libName);
			}
		}

		try {
			System.loadLibrary(libName);
		} catch (Throwable t) {
			String resLog = String.format("loadLibrary failed libName %s msg %s", libName, t.getMessage());
			Log.e(TAG, resLog, t);
			// Removes the staged copy so a .so that failed to load does not stay in ExternalLib.
			// The error is logged, not rethrown.
			removeExternalSo(libName);
		}
	}


	private static void removeExternalSo(String libName) {
		Context mContext = GameApplication.getContext();
		String strDstDir = String.format("%s/lib%s.so", new File(mContext.getDir(dstDirName, Context.MODE_PRIVATE).getAbsolutePath()).getPath(), libName);
		File dstFile = new File(strDstDir);
		if (dstFile.exists())
		{
			dstFile.delete();
		}
	}

	/**
	 * Promotes lib<name>.so.tmp by deleting the current lib<name>.so and renaming. With no .tmp
	 * nothing changes, and the rename result is not checked.
	 */
	private static void renameExternalSo(String libName) {
		Context mContext = GameApplication.getContext();
		String strDstDir = String.format("%s/lib%s.so", new File(mContext.getDir(dstDirName, Context.MODE_PRIVATE).getAbsolutePath()).getPath(), libName);
		String tmpFileName = strDstDir + ".tmp";
		File dstFile = new File(strDstDir);
		File tmpFile = new File(tmpFileName);
		if (tmpFile.exists()) {
			tmpFile.getPath();
			boolean soFileExist = tmpFile.exists();
			if (dstFile.exists()) {
				dstFile.delete();
			}
			tmpFile.renameTo(dstFile);
			dstFile.getPath();
		}
	}


	/**
	 * True only if ExternalLib holds version.txt, the manifest has ProjectVersion, and both
	 * versions match in their first three numeric parts.
	 */
	private static boolean useDownloadSO() {
		Context mContext = GameApplication.getContext();
		String strDstDir = String.format("%s/version.txt", new File(mContext.getDir(dstDirName, Context.MODE_PRIVATE).getAbsolutePath()).getPath());
		File dstFile = new File(strDstDir);
		dstFile.toString();
		boolean fileExist = dstFile.exists();
		if (!fileExist) return false;

		BaseBundle metaData = null;
		Context ctx = GameApplication.getContext();
		try {
			metaData = ctx.getPackageManager()
					.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}

		// get version from the manifest meta-data
		if (!metaData.containsKey("com.evrivel.ue4.GameActivity.ProjectVersion")) return false;

		String versionValue = metaData.getString("com.evrivel.ue4.GameActivity.ProjectVersion");

		// get version of the download (first line of version.txt)
		String versionDownload  = "";
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(dstFile);
			InputStreamReader isReader = new InputStreamReader(inputStream, "UTF-8");
			BufferedReader reader = new BufferedReader(isReader);
			// On an empty file readLine returns null, and appending it yields the text "null".
			// That splits into one part and fails the length check.
			versionDownload = new StringBuffer("").append(reader.readLine()).toString();
		} catch (Exception e) {
			return false;
		} finally {
			closeQuietly(inputStream);
		}

		// use downloaded so only if the first three version parts match
		String[] versionArys1 = versionDownload.trim().split("\\.");
		String[] versionArys2 = versionValue.trim().split("\\.");
		if (versionArys1.length < 3 || versionArys2.length < 3) return false;
		if (versionArys1.length < versionArys2.length) {
			return false;
		}

		// Parts are compared as integers, so "1.02.3" matches "1.2.3", while a part such as "x"
		// returns false.
		for (int i=0;i<3;++i) {
			int versionElem1, versionElem2;
			try {
				versionElem1 = Integer.parseInt(versionArys1[i]);
				versionElem2 = Integer.parseInt(versionArys2[i]);
			} catch (NumberFormatException e) {
				return false;
			}
			if (versionElem1 != versionElem2) return false;
		}

		return true;
	}
}
