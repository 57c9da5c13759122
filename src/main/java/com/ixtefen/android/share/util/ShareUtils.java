/*
 * Turns share payloads into content URIs. A supplied file path is used as is; otherwise the
 * resource is written under the given name into the app's internal files directory, and that path
 * goes to FileUtil.getUriForFile. Raw videos are byte-copied through Okio, while drawables are
 * decoded or rendered to a bitmap and saved as PNG. An empty path or a null URI raises
 * IllegalArgumentException, and write failures surface as IOException.
 */
package com.ixtefen.android.share.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.helper.FileUtil;
import com.ixtefen.android.share.model.ShareImageContent;
import com.ixtefen.android.share.model.ShareVideoContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ShareUtils {
  private ShareUtils() {
  }

  public static Uri getImageUri(ShareImageContent content, String name) throws Exception {
    String filePath = content.getFilePath();
    // A non-empty path wins even when a resource is also set; the resource is only written to disk
    // when the path is empty.
    if (TextUtils.isEmpty(filePath) && content.getImageRes() != 0) {
      filePath = saveDrawableResToFile(content.getImageRes(), name);
    }
    // Still empty here means neither source was given, e.g. a null path and res 0.
    if (TextUtils.isEmpty(filePath)) {
      throw new IllegalArgumentException("Invalid image file path");
    }

    final Uri uri = FileUtil.getUriForFile(GGPlatform.getApplicationContext(), new File(filePath));
    // A null URI becomes an exception, so callers never receive null.
    if (uri == null) {
      throw new IllegalArgumentException("Get file uri failed");
    }
    return uri;
  }

  public static Uri getVideoUri(ShareVideoContent content, String name)
      throws IOException {
    String filePath = content.getFilePath();
    // Same precedence as images: the raw resource is copied only when no path was supplied.
    if (TextUtils.isEmpty(filePath) && content.getRawVideoRes() != 0) {
      filePath = saveRawToFile(content.getRawVideoRes(), name);
    }

    if (TextUtils.isEmpty(filePath)) {
      throw new IllegalArgumentException("Invalid video file path");
    }

    final Uri uri = FileUtil.getUriForFile(GGPlatform.getApplicationContext(), new File(filePath));
    if (uri == null) {
      throw new IllegalArgumentException("Get file uri failed");
    }
    return uri;
  }

  /**
   * Internal files directory of the application context; both savers write their output here.
   */
  private static String getDir() {
    return GGPlatform.getApplicationContext().getFilesDir().getAbsolutePath();
  }

  private static String saveRawToFile(int rawRes, final String fileName) throws IOException {
    final File outputFile = FileUtil.createFile(getDir(), fileName);
    // The stream from openRawResource is handed to writeStream, which closes it together with the
    // file stream.
    writeStream(GGPlatform.getApplicationContext()
        .getResources()
        .openRawResource(rawRes), new FileOutputStream(outputFile));
    return getDir() + File.separator + fileName;
  }

  // Copies the whole input stream into the output stream, closing both, before the path is returned
  private static void writeStream(final InputStream in, final OutputStream out) throws IOException {
    try (BufferedSource source = Okio.buffer(Okio.source(in));
         BufferedSink sink = Okio.buffer(Okio.sink(out))) {
      sink.writeAll(source);
    }
  }

  private static String saveDrawableResToFile(int imageRes, String fileName)
      throws IOException {
    Bitmap bitmap = BitmapFactory
        .decodeResource(GGPlatform.getApplicationContext().getResources(), imageRes);
    // decodeResource returns null for drawables that are not bitmaps, such as vector or shape XML,
    // so those are drawn onto a fresh canvas instead.
    if (bitmap == null) {
      final Drawable drawable =
          GGPlatform.getApplicationContext().getResources().getDrawable(imageRes);
      // Intrinsic sizes are -1 for drawables without one and are clamped to 1; e.g. a sizeless
      // shape yields a 1x1 bitmap.
      bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
          Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
      final Canvas canvas = new Canvas(bitmap);
      drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
      drawable.draw(canvas);
    }
    return saveBitmapToFile(bitmap, fileName);
  }

  private static String saveBitmapToFile(Bitmap bitmap, String fileName) throws IOException {
    final String dir = getDir();
    final File outputFile = FileUtil.createFile(getDir(), fileName);
    try (FileOutputStream out = new FileOutputStream(outputFile)) {
      // PNG is lossless, so the quality value 100 has no effect; the try block closes the file
      // stream even if compress fails.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      out.flush();
    }
    return dir + File.separator + fileName;
  }
}
