/*
 * Keeps the application context and offers name-based resource lookups, a content row's file path,
 * free storage, permission checks and the copy of a file into the public gallery. Name lookups
 * answer 0, -1, an empty string or an empty array when a name is not found, and gallery saves
 * report their outcome through the scan listener instead of a return value.
 */
package app.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The recorder's application context and its lookups by name, storage and gallery helpers.
 */
public class AppContext {
    /** The application context, set by ScreenRecordAssistant.initScreenRecord. */
    public static Context context;

    public static int getId(Context ctx, String name) {
        // getIdentifier returns 0 when the package has no id of that name.
        return ctx.getResources().getIdentifier(name, "id", ctx.getPackageName());
    }

    public static int getDrawableId(Context ctx, String name) {
        return ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
    }

    /** The string of that name, or "" when there is none. */
    public static String getString(Context ctx, String name) {
        int id = ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
        // Id 0 means no such string, so the empty string is returned instead.
        return id == 0 ? "" : ctx.getString(id);
    }

    /** The reflective toast window is not used: its show method changed signature on API 26. */
    public static boolean shouldUseMiToast(Context ctx) {
        return false;
    }

    /** The decor's visibility flags when it hides the navigation bar, else -1 for the immersive default. */
    public static int resolveSystemUiVisibility(ViewGroup decor, int visibility) {
        // Only bit 2, the hide-navigation flag, is tested: 6 is returned as is, 4 gives -1.
        return (visibility & 2) != 0 ? visibility : -1;
    }

    public static SharedPreferences getPreferences(Context ctx) {
        // One private file that PrefsStore also reads through this method.
        return ctx.getSharedPreferences("psr_record_prefs", Context.MODE_PRIVATE);
    }

    public static boolean hasPermission(Context ctx, String permission) {
        return ctx.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** The _data column of the first row, or null. */
    public static String getDataColumn(Context ctx, Uri uri, String selection, String[] args) {
        // A null cursor is allowed: try-with-resources skips closing it, and the method falls
        // through to null.
        try (Cursor cursor = ctx.getContentResolver().query(uri, new String[]{"_data"}, selection, args, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Throws when the query has no _data column.
                return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
        }
        return null;
    }

    /** Free space of the recording storage, in MB. */
    public static double getFreeDiskSpaceMB() {
        // Falls back to the data partition when there is no context or no external files folder.
        File dir = context != null && context.getExternalFilesDir(null) != null ? context.getExternalFilesDir(null) : Environment.getDataDirectory();
        StatFs stat = new StatFs(dir.getPath());
        // 3,221,225,472 free bytes give 3072.0 MB.
        return stat.getAvailableBytes() / (1024.0 * 1024.0);
    }

    public static long getFreeSpace() {
        // Truncates the MB count: 3072.9 becomes 3072.
        return (long) getFreeDiskSpaceMB();
    }

    public static void savePictureToAlbum(Context ctx, String path, String name, MediaScannerConnection.OnScanCompletedListener listener) {
        saveToAlbum(ctx, path, name, "image/png", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_PICTURES, listener);
    }

    public static void saveVideoToAlbum(Context ctx, String path, String name, MediaScannerConnection.OnScanCompletedListener listener) {
        saveToAlbum(ctx, path, name, "video/mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_DCIM, listener);
    }

    /** API 29 and up: inserted through MediaStore; below: copied into the public folder and scanned. The listener gets the uri, or null on failure. */
    private static void saveToAlbum(Context ctx, String path, String name, String mime, Uri collection, String folder, MediaScannerConnection.OnScanCompletedListener listener) {
        File src = new File(path);
        // An empty or null name keeps the source file's name.
        String fileName = name == null || name.isEmpty() ? src.getName() : name;
        // Any exception from the insert or the copy ends in the catch below, which reports a null
        // uri.
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ContentResolver resolver = ctx.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                Uri uri = resolver.insert(collection, values);
                try (InputStream in = new FileInputStream(src); OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                }
                // Called on this thread as soon as the copy is closed.
                listener.onScanCompleted(path, uri);
            } else {
                File dest = new File(Environment.getExternalStoragePublicDirectory(folder), fileName);
                // Creates the public folder when missing.
                dest.getParentFile().mkdirs();
                try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
                    copy(in, out);
                }
                // Here the listener is told by the scanner once the file is indexed.
                MediaScannerConnection.scanFile(ctx, new String[]{dest.getAbsolutePath()}, new String[]{mime}, listener);
            }
        } catch (Exception e) {
            listener.onScanCompleted(path, null);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        int n;
        // Stops at end of stream, where read returns -1.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    /** The attribute ids of the named styleable, read from R, or an empty set. */
    public static int[] getStyleableIds(Context ctx, String name) {
        try {
            // Reads the static field from the app package's generated R$styleable class; any
            // lookup failure gives an empty array.
            return (int[]) Class.forName(ctx.getPackageName() + ".R$styleable").getField(name).get(null);
        } catch (Exception e) {
            return new int[0];
        }
    }

    public static int getStyleableIndex(Context ctx, String name, String attr) {
        try {
            // The index field is named styleable plus underscore plus attribute, so name "A" and
            // attr "b" read A_b; a missing one gives -1.
            return Class.forName(ctx.getPackageName() + ".R$styleable").getField(name + "_" + attr).getInt(null);
        } catch (Exception e) {
            return -1;
        }
    }
}
