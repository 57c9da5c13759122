package com.valneria.gpm.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies assets and private files into the app's private files directory. */
public class AssetCopier {
    /** Copies every device-class rule asset ("QCC_...") that is not yet a private file. */
    public static void copyAssets(Context context) {
        try {
            String[] names = context.getAssets().list("");
            if (names == null) {
                return;
            }
            for (String name : names) {
                if (name.startsWith("QCC_") && !context.getFileStreamPath(name).exists()) {
                    copyAsset(context, name, name);
                }
            }
        } catch (Exception e) {
            Logger.error("copyAssets: " + e.getMessage());
        }
    }

    public static boolean copyAsset(Context context, String assetName, String fileName) {
        try (InputStream in = context.getAssets().open(assetName)) {
            return write(in, context.openFileOutput(fileName, Context.MODE_PRIVATE));
        } catch (Exception e) {
            Logger.error("copyAsset " + assetName + ": " + e.getMessage());
            return false;
        }
    }

    public static boolean copyFile(Context context, String from, String to) {
        File source = context.getFileStreamPath(from);
        if (!source.exists()) {
            return false;
        }
        try (InputStream in = new FileInputStream(source)) {
            return write(in, context.openFileOutput(to, Context.MODE_PRIVATE));
        } catch (Exception e) {
            Logger.error("copyFile " + from + ": " + e.getMessage());
            return false;
        }
    }

    public static boolean deleteFile(Context context, String fileName) {
        return context.deleteFile(fileName);
    }

    private static boolean write(InputStream in, OutputStream out) throws Exception {
        try (OutputStream o = out) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                o.write(buffer, 0, n);
            }
        }
        return true;
    }
}
