/*
 * Runs a QR scanning screen that reads a code either from the live camera or from a picked gallery
 * image and hands the decoded text back to the caller. A caller starts it through
 * launchScanActivity, which passes a scene name and optional JSON parameters as string extras that
 * onCreate reads back. Camera hits arrive through the ScanCodeView callback, while gallery picks
 * go through onActivityResult, parseFilePath and the FileDecodeQueue; both paths end in
 * handleScanResult. Every lifecycle callback is forwarded to scanView, so onCreate must assign it
 * before any later callback runs.
 */
package com.tencent.pr.qrcode.scan;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.tencent.pr.qrcode.QRCodeLoggerTool;
import com.tencent.pr.qrcode.R;
import com.tencent.qbar.QBar;
import com.tencent.scanlib.ScanUtil;
import com.tencent.scanlib.decoder.FileDecodeQueue;
import com.tencent.scanlib.ui.ScanCodeView;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONObject;

/**
 * 扫码页面
 */
public class QRCodeScanActivity extends Activity {

    /**
     * Public so a launching activity can match this request code in its own onActivityResult; the
     * other request codes are only compared inside this class.
     */
    public  static final int REQUEST_CODE_SCAN_CODE         = 10066;
    private static final int REQUEST_CODE_CAMERA            = 1001;
    private static final int REQUEST_CODE_ALBUM_PERMISSION  = 1002;
    private static final int REQUEST_CODE_ALBUM_PICKER      = 1003;
    private static final String TAG = "QRCodeHelper_Scan";
    /**
     * Milliseconds between showing the success tip and finishing, because it is passed to
     * postDelayed.
     */
    private static final int DELAY_CLOSE_DURATION = 200;

    /**
     * Milliseconds, passed straight to Vibrator.vibrate.
     */
    private static final int VIBRATE_DURATION = 100;

    /**
     * These keys are shared by the launch intent and the result intent, so caller and activity
     * must use the same constants.
     */
    public  static final String EXTRA_KEY_SCENENAME = "sceneName";
    public  static final String EXTRA_KEY_URL = "url";
    public  static final String EXTRA_KEY_PARAM = "scanParam";

    private ScanCodeView scanView;
    private View         successTipsView;

    /**
     * Replaced in onCreate by the launch extra, so it becomes null when the caller sent no scene
     * name.
     */
    private String       sceneName      = "";
    private JSONObject scanParam = null;

    /**
     * Read from the "hideGalleryIcon" key of the scanParam JSON; stays false when the extra is
     * missing, empty or not valid JSON.
     */
    private boolean hideGalleryIcon= false;

    /**
     * Returns at once when camera access is already granted; otherwise the answer arrives later in
     * onRequestPermissionsResult under REQUEST_CODE_CAMERA, which resumes scanView.
     */
    private void checkPermission() {
        int permissionCode = PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (permissionCode == PermissionChecker.PERMISSION_GRANTED) {
            return;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA);
    }

    private void closeSelf() {
        finish();
    }

    /**
     * Opens a chooser for images in external media; the picked item comes back to onActivityResult
     * under REQUEST_CODE_ALBUM_PICKER.
     */
    private void finalOpenAlbumPiker() {
        QRCodeLoggerTool.i("QRCodeHelper", "finalOpenAlbumPiker");
        Intent photoIntent = new Intent(Intent.ACTION_PICK);

        // 广义数据类型 + 具体子类型
        photoIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        try {
            startActivityForResult(Intent.createChooser(photoIntent, ""), REQUEST_CODE_ALBUM_PICKER);
            QRCodeLoggerTool.i("QRCodeHelper", "OpenAlbumPiker success!");
        } catch (Exception e) {
            QRCodeLoggerTool.e("QRCodeHelper", "OpenAlbumPiker fail!", e);
            // When the chooser cannot start, onActivityResult is called directly with result code
            // 0 (RESULT_CANCELED), so only its failure log runs and no decode starts.
            this.onActivityResult(REQUEST_CODE_ALBUM_PICKER, 0, photoIntent);
        }
    }

    /**
     * Looks up a host application class by name with reflection and calls its static getContext;
     * any failure, such as a missing class or method, yields null instead of an exception.
     */
    public static Context getAppContext() {
        try {
            Class<?> gameApplication = Class.forName("com.evrivel.ue4.GameApplication");
            Method getContext = gameApplication.getMethod("getContext");
            Context context = (Context) getContext.invoke(null);
            return context;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Shared end point for camera and gallery hits: gives haptic and visual feedback, stops
     * scanning so no second hit arrives, and stores the result before closing.
     */
    private void handleScanResult(String resultString) {
        playVibrate(VIBRATE_DURATION);
        successTipsView.setVisibility(View.VISIBLE);
        scanView.setShowScanline(false);
        scanView.onStop();
        Intent data = new Intent();
        data.putExtra(EXTRA_KEY_SCENENAME, sceneName);
        data.putExtra(EXTRA_KEY_URL, resultString);
        // The result is set before finishing so the caller's onActivityResult receives RESULT_OK
        // with the scene name and decoded text under the "url" key.
        setResult(RESULT_OK, data);
        LogInner("QRCodeHelper", "onScanSuccess sceneName "+sceneName+" url "+resultString);
        // Finishing is delayed by DELAY_CLOSE_DURATION (200 ms) so the success tip is briefly
        // visible; the runnable is posted on scanView and runs on the main thread.
        scanView.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogInner("QRCodeHelper", "onScanSuccess --- closeSelf");
                closeSelf();
            }
        }, DELAY_CLOSE_DURATION);
    }

    /**
     * 初始化界面上的控件
     */
    private void initUI() {
        successTipsView = findViewById(R.id.qrcode_success_tips);
        // The back button finishes without calling setResult here, so unless a scan already
        // succeeded the caller gets the activity default of RESULT_CANCELED.
        findViewById(R.id.qrcode_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QRCodeLoggerTool.i("QRCodeHelper", "click back icon");
                closeSelf();
            }
        });
    }

    /**
     * 启动扫码界面
     *
     * @param sceneName 启动场景
     * @param scanParam 扫码参数，目前只有hideGalleryIcon属性
     */
    public static void launchScanActivity(String sceneName, JSONObject scanParam) {
        // The context comes from getAppContext, so whether the caller gets a result depends on
        // what the host returns.
        Context context = getAppContext();
        QRCodeLoggerTool.i(TAG, "launchScanActivity - "+context);
        Intent intent = new Intent(context, QRCodeScanActivity.class);
        // Only an Activity context can use startActivityForResult; any other context falls back to
        // a plain startActivity and no result is delivered.
        boolean fromActivityContext = context instanceof Activity;
        if (!fromActivityContext) {
            // Starting a screen from outside an Activity needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            LogInner(TAG, "[QRCodeScanActivity] launcScanActivity add FLAG_ACTIVITY_NEW_TASK");
        }

        intent.putExtra(EXTRA_KEY_SCENENAME, sceneName);
        if (scanParam != null) {
            // The JSON is sent as a string because Intent extras cannot hold a JSONObject;
            // onCreate parses it back.
            intent.putExtra(EXTRA_KEY_PARAM, scanParam.toString());
        }
        if (fromActivityContext) {
            LogInner(TAG, "[QRCodeScanActivity] launchScanActivity startActivityForResult");
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE_SCAN_CODE);
            return;
        }
        LogInner(TAG, "[QRCodeScanActivity] launchScanActivity startActivity");
        context.startActivity(intent);
    }

    /**
     * Resolves a content Uri to a file path by reading the MediaStore DATA column; when the query
     * gives no rows it falls back to the Uri's own path, and any exception leaves the result null.
     */
    private String parseFilePath(Uri uri) {
        String filePath = null;
        if (uri != null) {
            Cursor cursor = null;
            try {
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                ContentResolver cr = getContentResolver();
                cursor = cr.query(uri, filePathColumn, null, null, null);
                // A null cursor or zero rows means the provider knows no DATA value, so the raw
                // path is tried instead, for example a file Uri whose path is the file itself.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    filePath = cursor.getString(columnIndex);
                } else if (!ScanUtil.isNullOrNil(uri.getPath())){
                    filePath = uri.getPath();
                }
            } catch (Exception e) {
                QRCodeLoggerTool.e("QRCodeHelper", "parseFilePath fail! " + uri, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return filePath;
    }

    private void playVibrate(long duration) {
        try {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(duration);
        } catch (Exception e) {
            QRCodeLoggerTool.e("QRCodeHelper", "playVibrate exception ---", e);
        }
    }

    private void showToast(final int resid, final int duration) {
        try {
            Toast.makeText(this, resid, duration).show();
        } catch (Exception e) {
            QRCodeLoggerTool.e("QRCodeHelper", "showToast exception", e);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the gallery picker request is handled here; the camera permission comes through
        // onRequestPermissionsResult instead.
        if (requestCode == REQUEST_CODE_ALBUM_PICKER) {
            if (intent != null && resultCode == Activity.RESULT_OK) {
                Uri uri = intent.getData();
                if (uri == null) {
                    QRCodeLoggerTool.e("QRCodeHelper", "REQUEST_CODE_ALBUM_PICKER uri is null!");
                    return;
                }
                try {
                    String filePath = parseFilePath(uri);
                    QRCodeLoggerTool.i("QRCodeHelper", "REQUEST_CODE_ALBUM_PICKER uri = " + uri + ", filePath = " + filePath);
                    // A null or empty path ends the flow with a "picture not found" toast, and
                    // decoding never starts.
                    if (ScanUtil.isNullOrNil(filePath)) {
                        showToast(R.string.pr_qrcode_gallery_pic_not_found, Toast.LENGTH_SHORT);
                        return;
                    }
                    // The current time in milliseconds tags this decode, so the callback can tell
                    // whether a result belongs to this request.
                    final long curSession = System.currentTimeMillis();
                    QRCodeLoggerTool.i("QRCodeHelper", "REQUEST_CODE_ALBUM_PICKER success, beginDecode--- " + curSession);
                    FileDecodeQueue decodeQueue = FileDecodeQueue.getInstance();
                    // Decoding runs inside FileDecodeQueue, and afterDecode may be called off the
                    // main thread, so the result handling is moved onto the UI thread before
                    // touching views.
                    decodeQueue.addDecodeTask(this, curSession, filePath, new FileDecodeQueue.FileDecodeCallBack() {
                        @Override
                        public void afterDecode(final long session, final List<QBar.QBarResult> results) {
                            QRCodeLoggerTool.i("QRCodeHelper", "REQUEST_CODE_ALBUM_PICKER success! afterDecode--- " + curSession);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A result is dropped when its session differs from the one
                                    // sent or equals zero, so a stale or untagged decode never
                                    // finishes the activity.
                                    if (curSession != session || session == 0) {
                                        QRCodeLoggerTool.i("QRCodeHelper", "final gallery afterDecode mismatch session, curSession "+curSession+" inputSession "+session);
                                        return;
                                    }
                                    if (results == null || results.isEmpty()) {
                                        QRCodeLoggerTool.i("QRCodeHelper", "final gallery afterDecode empty results");
                                        showToast(R.string.pr_qrcode_gallery_scan_not_found, Toast.LENGTH_SHORT);
                                        return;
                                    }
                                    // Only the first decoded code is used when an image holds
                                    // several.
                                    String resultString = results.get(0).data;
                                    QRCodeLoggerTool.i("QRCodeHelper", "final gallery afterDecode ---"+resultString);
                                    if (!TextUtils.isEmpty(resultString)) {
                                        QRCodeLoggerTool.i("QRCodeHelper", "final gallery afterDecode nonempty resultString "+resultString);
                                        handleScanResult(resultString);
                                    } else {
                                        QRCodeLoggerTool.i("QRCodeHelper", "final gallery afterDecode empty resultString "+resultString);
                                    }
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    QRCodeLoggerTool.e("QRCodeHelper", "REQUEST_CODE_ALBUM_PICKER exception! ", e);
                }
            } else {
                QRCodeLoggerTool.e("QRCodeHelper", "REQUEST_CODE_ALBUM_PICKER fail! "+resultCode);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Parameters are read before setContentView, and a bad JSON string is only logged, leaving
        // scanParam null and hideGalleryIcon false.
        sceneName = intent.getStringExtra(EXTRA_KEY_SCENENAME);
        String tmpParam = intent.getStringExtra(EXTRA_KEY_PARAM);
        if (!TextUtils.isEmpty(tmpParam)) {
            try {
                scanParam = new JSONObject(tmpParam);
                hideGalleryIcon = scanParam.optBoolean("hideGalleryIcon", false);
            } catch (Exception e) {
                QRCodeLoggerTool.e("QRCodeHelper", "onCreate json error"+tmpParam, e);
            }
        }

        QRCodeLoggerTool.i(TAG, "onCreate --- "+sceneName);
        // The permission request is issued before the view exists, but its answer arrives only
        // after onCreate returns, by which time scanView is assigned.
        checkPermission();
        setContentView(R.layout.activity_scan);
        initUI();

        scanView = (ScanCodeView) findViewById(R.id.qrcode_scan_view);
        // Camera hits arrive as a Bundle whose "result_content" string defaults to empty; a null
        // Bundle or empty text is ignored and scanning goes on.
        scanView.setScanCallBack(new ScanCodeView.ScanCallBack() {
            @Override public void onScanSuccess(Bundle result) {
                if (result != null) {
                    String resultString = result.getString("result_content", "");
                    QRCodeLoggerTool.i("QRCodeHelper", "onScanSuccess ---"+resultString);
                    LogInner("QRCodeHelper", "onScanSuccess ---"+resultString);
                    if (!TextUtils.isEmpty(resultString)) {
                        LogInner("QRCodeHelper", "onScanSuccess nonempty result string "+resultString);
                        handleScanResult(resultString);
                    } else {
                        LogInner("QRCodeHelper", "onScanSuccess empty result string "+resultString);
                    }
                } else {
                    LogInner("QRCodeHelper", "onScan null results");
                }
            }
        });
        // scanView.onCreate is called only after the callback is set, so it has a listener from
        // its first frame.
        scanView.onCreate();
        overridePendingTransition(-1, -1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        scanView.onDestroy();
    }

    @Override protected void onPause() {
        super.onPause();
        scanView.onPause();
    }

    /**
     * Both branches read only the first grant result, because each request above asks for a single
     * permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        @NonNull String[] permissions,
        @NonNull int[] grantResults) {
        QRCodeLoggerTool.i("QRCodeHelper", "onRequestPermissionsResult, requestCode= "+requestCode+", grantResults= "+grantResults);
        if (requestCode == REQUEST_CODE_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                QRCodeLoggerTool.i("QRCodeHelper", "REQUEST_CODE_CAMERA, permission success");
                // scanView is resumed again after a grant, since the onResume that ran while the
                // dialog was open had no camera access.
                scanView.onResume();
            } else {
                QRCodeLoggerTool.e("QRCodeHelper", "REQUEST_CODE_CAMERA, permission deny");
                showToast(R.string.pr_qrcode_camera_permission_failed, Toast.LENGTH_SHORT);
            }
        } else if (requestCode == REQUEST_CODE_ALBUM_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                QRCodeLoggerTool.i("QRCodeHelper", "REQUEST_CODE_ALBUM_PERMISSION, permission success");
                // Granting the album permission goes straight into the picker; a denial shows a
                // toast and leaves the camera view running.
                finalOpenAlbumPiker();
            } else {
                QRCodeLoggerTool.e("QRCodeHelper", "REQUEST_CODE_ALBUM_PERMISSION, permission deny");
                showToast(R.string.pr_qrcode_gallery_permission_failed, Toast.LENGTH_SHORT);
            }
        }
    }

    @Override protected void onResume() {
        super.onResume();
        scanView.onResume();
    }

    /**
     * Stopping scanView here as well as in handleScanResult means the camera is released whenever
     * the screen is no longer visible.
     */
    @Override protected void onStop() {
        super.onStop();
        scanView.onStop();
    }

    private static void LogInner(String tag, String msg) {

    }
}
