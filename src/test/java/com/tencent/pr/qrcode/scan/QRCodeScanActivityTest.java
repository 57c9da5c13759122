/*
 * Robolectric tests for the QR scan flow between the game activity, the scan activity and the
 * native bridge. The native method that reports results is shadowed so that each report lands in a
 * shared list. setUp empties that list before every test and registers a back camera with
 * orientation 90. The first test follows a full round trip: a native scan request starts the scan
 * activity for a result, a synthetic camera frame is decoded, and the result is handed back to the
 * game, which reports it through the shadow. The other tests cover decoding of picked pictures and
 * the launch, permission and result-handling error paths.
 */
package com.tencent.pr.qrcode.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;

import com.evrivel.ue4.GameActivity;
import com.google.zxing.common.BitMatrix;
import com.tencent.pr.qrcode.QRCodeHelper;
import com.tencent.pr.qrcode.R;
import com.tencent.pr.qrcode.jni.QRCodeNativeCalls;
import com.tencent.scanlib.QrImages;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QRCodeScanActivityTest.ShadowQRCodeNativeCalls.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeScanActivityTest {
    /** The game engine's side of the native call: records what the game is told. */
    @Implements(QRCodeNativeCalls.class)
    public static class ShadowQRCodeNativeCalls {
        /**
         * Static so the static shadow method can reach it. Each entry reads "scene url", so a
         * missing scene shows up as "null url". Because it outlives a single test, setUp clears
         * it.
         */
        static final List<String> told = new ArrayList<>();

        @Implementation
        protected static int notifyQRScanResult(String url, String sceneName) {
            // Puts the scene before the url, joined by one space, and returns 0 without making any
            // native call.
            told.add(sceneName + " " + url);
            return 0;
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowQRCodeNativeCalls.told.clear();
        // Gives camera id 0 an orientation of 90 degrees. The first test feeds its frame with the
        // code placed in the camera's own, unrotated coordinates.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
    }

    /**
     * Runs at most 200 rounds, each a 20 ms sleep followed by idling the main looper for 250 ms.
     * The sleep gives background work time to post back, and the idle runs what it posted. The
     * loop does not fail on timeout; the caller's assertions catch an activity that never
     * finished.
     */
    private static void waitUntilFinishing(Activity activity) throws InterruptedException {
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void gameScansACodeAndGetsItBack() throws Exception {
        // Granting the camera permission before the scan activity is built lets its scan view hold
        // a camera, which the reflective read below depends on.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        com.evrivel.ue4.StartHost.display();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

        // With a game activity present, the test expects the scan to be started for a result from
        // that activity with the scan request code.
        QRCodeNativeCalls.scanQRCode("lobby", "{\"hideGalleryIcon\":true}");

        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(QRCodeScanActivity.REQUEST_CODE_SCAN_CODE, request.requestCode);
        // Building the scan activity from the exact intent the game sent carries the scene and the
        // parameter through.
        QRCodeScanActivity scan = Robolectric.buildActivity(QRCodeScanActivity.class, request.intent).setup().get();
        // Reads the scan view's private camera field by reflection, because both the preview size
        // and the shadow used to inject a frame come from it.
        Camera camera = ReflectionHelpers.getField(scan.findViewById(R.id.qrcode_scan_view), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame from QrImages.nv21 matches the preview width and height and draws the code at
        // x 40, y 20 of the grey plane. It is pushed straight through the preview callback.
        ShadowCamera shadowCamera = Shadow.extract(camera);
        // the back camera is mounted turned by 90 degrees, so the frame holds the code sideways
        shadowCamera.invokePreviewCallback(QrImages.nv21("https://example.test/pay?id=7", size.width, size.height, 40, 20));
        // Decoding is not finished when the callback returns, so the test waits for the activity
        // to finish before it checks anything.
        waitUntilFinishing(scan);

        assertTrue(scan.isFinishing());
        // After a decode the test expects three things: the success tips are shown, the activity
        // finishes, and the camera is released.
        assertEquals(View.VISIBLE, scan.findViewById(R.id.qrcode_success_tips).getVisibility());
        assertTrue(shadowCamera.isReleased());
        // Robolectric does not deliver activity results on its own, so the scan activity's result
        // code and intent are handed to the game by hand. The game's result handling then calls
        // the shadowed native method.
        shadowOf(game).receiveResult(request.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        // Exactly one report is expected, scene first, then the decoded url.
        assertEquals(List.of("lobby https://example.test/pay?id=7"), ShadowQRCodeNativeCalls.told);
    }

    @Test
    public void pickedPictureIsDecodedOrToldAsNotFound() throws Exception {
        // No camera permission is granted here; the test uses only the picked-picture path, driven
        // through onActivityResult.
        QRCodeScanActivity scan = Robolectric.buildActivity(QRCodeScanActivity.class,
                new Intent(app, QRCodeScanActivity.class).putExtra("sceneName", "bag")).setup().get();
        // Draws the ZXing matrix into a 240x240 bitmap one pixel at a time, black for set modules
        // and white otherwise. It is saved as lossless PNG in the cache directory so it can be
        // passed as a file uri.
        BitMatrix code = QrImages.qr("coupon-42", 240);
        Bitmap picture = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                picture.setPixel(x, y, code.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        File withCode = new File(app.getCacheDir(), "code.png");
        try (FileOutputStream out = new FileOutputStream(withCode)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // A "x:" uri names no readable picture. The "pic not found" toast is checked right away,
        // without idling the looper.
        scan.onActivityResult(1003, Activity.RESULT_OK, new Intent().setData(Uri.parse("x:")));
        assertEquals(app.getString(R.string.pr_qrcode_gallery_pic_not_found), ShadowToast.getTextOfLatestToast());
        // A file uri for a file that was never written should end in the "scan not found" toast.
        // That toast comes later, so the loop polls for up to about 2 s until a second toast has
        // been shown.
        scan.onActivityResult(1003, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "none.png"))));
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() < 2; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(app.getString(R.string.pr_qrcode_gallery_scan_not_found), ShadowToast.getTextOfLatestToast());

        // With the real picture, the test expects an OK result carrying the decoded text as "url"
        // and the "sceneName" from the start intent, followed by finishing.
        scan.onActivityResult(1003, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(withCode)));
        waitUntilFinishing(scan);

        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("coupon-42", shadowOf(scan).getResultIntent().getStringExtra("url"));
        assertEquals("bag", shadowOf(scan).getResultIntent().getStringExtra("sceneName"));
    }

    @Test
    public void launchAndResultErrorPaths() {
        // no game activity: the scan starts in a new task; a non-JSON parameter is dropped
        QRCodeNativeCalls.scanQRCode("shop", "not json");
        // No game activity is built in this test, so the start goes through the application and is
        // read from its shadow.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The non-JSON parameter leaves no "scanParam" extra on the start intent.
        assertNull(started.getStringExtra("scanParam"));

        // camera permission refused: told, and the camera stays closed
        QRCodeScanActivity scan = Robolectric.buildActivity(QRCodeScanActivity.class, started).setup().get();
        // Feeds a camera-permission denial with request code 1001 straight into the callback,
        // without any permission dialog.
        scan.onRequestPermissionsResult(1001, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.pr_qrcode_camera_permission_failed), ShadowToast.getTextOfLatestToast());
        // The scan view's camera field stays null after the denial.
        assertNull(ReflectionHelpers.getField(scan.findViewById(R.id.qrcode_scan_view), "camera"));

        // only a successful scan result with a url or scene reaches the game
        Intent result = new Intent().putExtra("url", "u").putExtra("sceneName", "s");
        // Each of these four calls should reach nothing: the first has a foreign request code, the
        // second a cancelled result, the third an intent with neither extra, and the fourth a null
        // intent.
        QRCodeHelper.handleGameActivityResult(1, Activity.RESULT_OK, result);
        QRCodeHelper.handleGameActivityResult(QRCodeScanActivity.REQUEST_CODE_SCAN_CODE, Activity.RESULT_CANCELED, result);
        QRCodeHelper.handleGameActivityResult(QRCodeScanActivity.REQUEST_CODE_SCAN_CODE, Activity.RESULT_OK, new Intent());
        QRCodeHelper.handleGameActivityResult(QRCodeScanActivity.REQUEST_CODE_SCAN_CODE, Activity.RESULT_OK, null);
        assertTrue(ShadowQRCodeNativeCalls.told.isEmpty());
        // A url alone is enough. The missing scene reaches the native method as null, which the
        // shadow records as "null u".
        QRCodeHelper.handleGameActivityResult(QRCodeScanActivity.REQUEST_CODE_SCAN_CODE, Activity.RESULT_OK, new Intent().putExtra("url", "u"));
        assertEquals(List.of("null u"), ShadowQRCodeNativeCalls.told);
        // Handling a result on the game side leaves the scan activity open.
        assertFalse(scan.isFinishing());
    }
}
