/*
 * Decodes codes in image files on one background thread shared through getInstance, so tasks run
 * one at a time in the order they were added. Each task reads the file into a bitmap, copies its
 * pixels as ARGB ints and decodes them with a new QBar. It then reports through the callback with
 * the session the caller passed in.
 */
package com.tencent.scanlib.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.qbar.QBar;
import com.tencent.stubs.logger.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Decodes codes in image files, one at a time on its own thread. */
public class FileDecodeQueue {
    private static final String TAG = "FileDecodeQueue";
    private static final FileDecodeQueue instance = new FileDecodeQueue();

    private final ExecutorService decodeThread = Executors.newSingleThreadExecutor();

    public static FileDecodeQueue getInstance() {
        return instance;
    }

    /** Called on the decode thread with the session the task was added with. */
    public interface FileDecodeCallBack {
        void afterDecode(long session, List<QBar.QBarResult> results);
    }

    public void addDecodeTask(Context context, final long session, final String path, final FileDecodeCallBack callBack) {
        decodeThread.execute(new Runnable() {
            @Override
            public void run() {
                List<QBar.QBarResult> results = new ArrayList<>();
                Bitmap bitmap = null;
                // A missing or unreadable file is logged and leaves bitmap null. BitmapFactory
                // also returns null for data it cannot decode.
                try (InputStream in = new FileInputStream(path)) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    Log.i(TAG, "cannot read " + path + ": " + e);
                }
                if (bitmap != null) {
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    int[] pixels = new int[width * height];
                    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                    // The pixels have already been copied, so the bitmap's memory is freed before
                    // decoding.
                    bitmap.recycle();
                    results = new QBar().decodeArgb(pixels, width, height);
                }
                // This is reached even when the file could not be read, in which case the results
                // list is empty.
                callBack.afterDecode(session, results);
            }
        });
    }
}
