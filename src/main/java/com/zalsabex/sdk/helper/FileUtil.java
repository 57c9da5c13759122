package com.zalsabex.sdk.helper;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

/**
 * Files handed to other apps, through the app's one FileProvider (authority: package name + ".msdk.fileprovider").
 */
public final class FileUtil {
    private FileUtil() {
    }

    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".msdk.fileprovider", file);
    }

    /** Creates the directory if needed, then a new empty file in it. */
    public static File createFile(String dir, String name) throws IOException {
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = new File(folder, name);
        if (file.exists()) file.delete();
        file.createNewFile();
        return file;
    }
}
