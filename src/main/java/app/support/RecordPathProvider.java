package app.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.util.AppContext;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The recorder's folders and files: rootDir/&lt;type&gt;[/TMP]/&lt;time&gt;.mp4 under the app's
 * external files (or files) folder "GameJoyRecorder"; thumbnails go to type 7. Also loads
 * bitmaps and deletes folders.
 */
public class RecordPathProvider {
    public static final String logTag = "PSR RecordPathProvider";
    /** Read once the application context is known, at the first use of this class. */
    public static String rootDir = root();

    private static String root() {
        Context context = AppContext.context;
        if (context == null) {
            return null;
        }
        File dir = context.getExternalFilesDir("GameJoyRecorder");
        return (dir != null ? dir : new File(context.getFilesDir(), "GameJoyRecorder")).getAbsolutePath();
    }

    /** The folder of a type of file, created when missing. */
    public static String getPath(int type, boolean tmp) {
        if (rootDir == null) {
            rootDir = root();
        }
        File dir = new File(rootDir, type + (tmp ? File.separator + "TMP" : ""));
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** A new video file name in the folder of the type; tmp puts it under TMP/. */
    public static String createVideoPath(int type, boolean tmp) {
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return getPath(type, tmp) + File.separator + name + ".mp4";
    }

    public static String createThumbnailPath(int width, int height) {
        return getPath(7, false) + File.separator + System.currentTimeMillis() + "_" + width + "x" + height + ".png";
    }

    /** The file name without its folder. */
    public static String getFileName(String path) {
        return new File(path).getName();
    }

    public static Bitmap loadBitmap(String path) {
        return new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
    }

    public static Bitmap getBitmapFromAsset(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** Deletes the file, or the folder with what it holds when recursive. */
    public static boolean delete(File file, boolean recursive) {
        File[] children = file.listFiles();
        if (recursive && children != null) {
            for (File child : children) {
                delete(child, true);
            }
        }
        return file.delete();
    }
}
