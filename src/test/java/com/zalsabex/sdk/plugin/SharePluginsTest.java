/*
 * Drives the share plugins through GGPluginManager.execute under Robolectric and checks the
 * intents they start, the files and FileProvider URIs they prepare, and the PluginResults they
 * report. Apps to share to are faked by installing package records on the shadow PackageManager.
 * Each plugin result lands in the results list through results::add, and awaitResult takes the
 * results out oldest first. TikTok's answer is played back by building its response activity or
 * sending its broadcast. GAS's answer is played back by calling GGPlatform.handleActivityResult
 * with the request code GAS was started with. The last two tests check the URI helpers and the
 * content models directly.
 */
package com.zalsabex.sdk.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Parcel;

import androidx.core.content.FileProvider;

import com.bytedance.sdk.open.tiktok.api.TikTokOpenApi;
import com.ixtefen.android.share.model.ShareImageContent;
import com.ixtefen.android.share.model.ShareVideoContent;
import com.ixtefen.android.share.util.ShareUtils;
import com.ixtefen.game.nfsm.R;
import com.ixtefen.pay.android.GGErrorCode;
import com.zalsabex.sdk.GGPhotoShare;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.TestPlatform;
import com.zalsabex.sdk.plugin.impl.tiktok.TiktokShareResponseActivity;
import com.zalsabex.sdk.tiktok.TiktokGreenScreenVideoShareContent;
import com.zalsabex.sdk.tiktok.TiktokImageShareContent;
import com.zalsabex.sdk.twitter.TwitterPostItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Share URIs and models, TikTok and GAS share plugins, Twitter post items (jobs 8-11). */
@RunWith(RobolectricTestRunner.class)
public class SharePluginsTest {
    /**
     * Filled by the plugin callbacks; when a test runs several executes, it reads their results in
     * the order they arrived.
     */
    private final List<PluginResult> results = new ArrayList<>();
    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void setUp() {
        TestPlatform.start();
        // FileProvider keeps each authority's roots in a static cache: each test has a data directory of its own
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    /**
     * Registers a package with the given version code on the shadow PackageManager, which is how
     * the plugins here see an app as installed; without it they answer APP_NOT_INSTALLED.
     */
    private void install(String pkg, long version) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.setLongVersionCode(version);
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * Waits until at least one result is there, then removes and returns the oldest, so the next
     * call sees the one after it.
     */
    private PluginResult awaitResult() {
        TestPlatform.until(() -> !results.isEmpty());
        return results.remove(0);
    }

    @Test
    public void tiktokShareOpensTikTokAndTakesItsAnswer() throws Exception {
        install("com.ss.android.ugc.trill", 1);
        TiktokImageShareContent content = new TiktokImageShareContent.Builder().addImage(R.drawable.psr_ic_hide_ui).build();
        GGPluginManager.getInstance().execute(activity, "tiktok.share", content, results::add);
        // The share intent may be started after execute returns, so the test waits for it before
        // reading it.
        TestPlatform.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.ss.android.ugc.trill", share.getPackage());
        // The request names TiktokShareResponseActivity as the entry TikTok returns to, and the
        // answer below is sent to that class.
        assertEquals(TiktokShareResponseActivity.class.getCanonicalName(), share.getStringExtra(TikTokOpenApi.EXTRA_CALLER_ENTRY));
        Uri image = Uri.parse(share.getStringArrayListExtra(TikTokOpenApi.EXTRA_IMAGE_PATHS).get(0));
        // The image goes out as a content URI under the app's FileProvider authority, not as a
        // plain file path.
        assertEquals("com.ixtefen.game.nfsm.msdk.fileprovider", image.getAuthority());
        // The drawable has been copied into the files directory as tiktok_share0, and the copy is
        // not empty.
        assertTrue(new File(activity.getFilesDir(), "tiktok_share0").length() > 0);

        // TikTok answers through the response activity named in the request
        Intent answer = new Intent(activity, TiktokShareResponseActivity.class).putExtra(TikTokOpenApi.EXTRA_ERROR_CODE, 0);
        // The response activity finishes during create and turns TikTok's error code 0 into
        // SUCCESS for the pending share.
        assertTrue(Robolectric.buildActivity(TiktokShareResponseActivity.class, answer).create().get().isFinishing());
        assertEquals(GGErrorCode.SUCCESS.getCode().intValue(), awaitResult().status);
    }

    @Test
    public void tiktokReceiverStaysOnItsActivity() {
        install("com.zhiliaoapp.musically", 1);
        ShareVideoContent video = new ShareVideoContent.Builder().setRawVideoRes(R.drawable.psr_ic_show_ui).build();
        GGPluginManager.getInstance().execute(activity, "tiktok.share", new TiktokGreenScreenVideoShareContent(video), results::add);
        TestPlatform.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Wrapping the video in TiktokGreenScreenVideoShareContent sets the format extra to
        // GREEN_SCREEN.
        assertEquals("GREEN_SCREEN", shadowOf(activity).getNextStartedActivity().getStringExtra(TikTokOpenApi.EXTRA_FORMAT));
        // another activity ends meanwhile: the receiver stays registered on the sharing activity
        Robolectric.buildActivity(Activity.class).setup().destroy();
        // This broadcast alone completes the pending share with SUCCESS, even though another
        // activity's destroy came first.
        activity.sendBroadcast(new Intent("com.aweme.opensdk.action.stay.in.dy"));
        assertEquals(GGErrorCode.SUCCESS.getCode().intValue(), awaitResult().status);
        controller.destroy();
    }

    @Test
    public void tiktokShareErrors() {
        // No app is installed yet, but the empty content is refused with ERROR_IN_PARAMS rather
        // than APP_NOT_INSTALLED, so the content is checked before the app.
        GGPluginManager.getInstance().execute(activity, "tiktok.share", new TiktokImageShareContent.Builder().build(), results::add);
        PluginResult invalid = awaitResult();
        assertEquals(GGErrorCode.ERROR.getCode().intValue(), invalid.status);
        assertEquals(GGErrorCode.ERROR_IN_PARAMS.getStringValue(), invalid.message);
        GGPluginManager.getInstance().execute(activity, "tiktok.share",
                new TiktokImageShareContent.Builder().addImage(R.drawable.psr_ic_hide_ui).build(), results::add);
        assertEquals("no TikTok app", GGErrorCode.APP_NOT_INSTALLED.getCode().intValue(), awaitResult().status);
    }

    @Test
    public void gasPhotoShareGoesToGasAndBack() throws Exception {
        TestPlatform.loginByEmail();
        File photo = new File(activity.getFilesDir(), "photo.png");
        // Three bytes, which reach GAS below as ImgDataLength 3.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        GGPhotoShare share = new GGPhotoShare(photo.getPath(), "tag", 1, "ext", 7);
        GGPluginManager.getInstance().execute(activity, "gas.share.photo", share, results::add);
        assertEquals(GGErrorCode.APP_NOT_INSTALLED.getCode().intValue(), awaitResult().status);

        install("com.ixtefen.gaslite", 2);
        GGPluginManager.getInstance().execute(activity, "gas.share.photo", share, results::add);
        // Read without waiting: with GAS installed, execute has started the GAS activity for
        // result before it returns.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2895, started.requestCode);
        assertEquals("com.ixtefen.gaslite", started.intent.getComponent().getPackageName());
        assertEquals(3, started.intent.getIntExtra("com.ixtefen.msdk.share.ImgDataLength", 0));
        // The answer is routed back by request code 2895. handleActivityResult returns true when
        // it takes the answer, and RESULT_OK with no data gives SUCCESS.
        assertTrue(GGPlatform.handleActivityResult(activity, 2895, Activity.RESULT_OK, null));
        assertEquals(GGErrorCode.SUCCESS.getCode().intValue(), awaitResult().status);

        GGPluginManager.getInstance().execute(activity, "gas.share.photo",
                new GGPhotoShare(photo.getPath() + ".gone", "tag", 1, "ext", 7), results::add);
        assertEquals("File doesn't exist", awaitResult().message);
    }

    @Test
    public void shareUrisCopyResourcesFirst() throws Exception {
        // getVideoUri copies the raw resource into the files directory, under the URI's last path
        // segment, and returns a FileProvider URI for that copy.
        Uri video = ShareUtils.getVideoUri(new ShareVideoContent.Builder().setRawVideoRes(R.drawable.psr_ic_hide_ui).build(), "clip");
        assertEquals("com.ixtefen.game.nfsm.msdk.fileprovider", video.getAuthority());
        try (InputStream res = activity.getResources().openRawResource(R.drawable.psr_ic_hide_ui);
             InputStream copy = new java.io.FileInputStream(new File(activity.getFilesDir(), video.getLastPathSegment()))) {
            assertArrayEquals("copied whole before the Uri is handed out", res.readAllBytes(), copy.readAllBytes());
        }
        try {
            // Content with no image set cannot become a URI, and getImageUri throws instead of
            // returning one.
            ShareUtils.getImageUri(new ShareImageContent.Builder().build(), "none");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Invalid image file path", e.getMessage());
        }
    }

    @Test
    public void contentValidityAndLimits() {
        // Image content is valid once it has an image resource; an empty video path does not make
        // video content valid.
        assertFalse(new ShareImageContent.Builder().build().isValid());
        assertTrue(new ShareImageContent.Builder().setImageRes(5).build().isValid());
        assertFalse(new ShareVideoContent.Builder().setVideoPath("").build().isValid());
        // Starts with one empty path, which addImage drops, so the list stays empty.
        TiktokImageShareContent.Builder images = new TiktokImageShareContent.Builder().addImage("");
        assertFalse("empty paths are dropped", images.build().isValid());
        // Adds thirteen paths, /p0 to /p12. After the parcel round trip twelve remain and index 11
        // is /p11, so the cap keeps the first twelve and drops /p12.
        for (int i = 0; i < 13; i++) images.addImage("/p" + i);
        Parcel parcel = Parcel.obtain();
        images.build().writeToParcel(parcel, 0);
        // Rewinds the parcel to its start so that CREATOR reads what writeToParcel wrote.
        parcel.setDataPosition(0);
        List<ShareImageContent> kept = TiktokImageShareContent.CREATOR.createFromParcel(parcel).getImageContents();
        assertEquals(12, kept.size());
        assertEquals("/p11", kept.get(11).getFilePath());

        TwitterPostItem post = new TwitterPostItem.Builder().text("Hi").link("L").imagePath(new File(activity.getFilesDir(), "a.png").getPath()).build();
        // The text and the link are joined with a newline into the post's content.
        assertEquals("Hi\nL", post.getContent());
        // a.png is never written, yet getImageUri still gives a FileProvider URI for its path.
        assertEquals("com.ixtefen.game.nfsm.msdk.fileprovider", post.getImageUri(RuntimeEnvironment.getApplication()).getAuthority());
        // No video path was set, so getVideoUri gives null.
        assertNull(post.getVideoUri(RuntimeEnvironment.getApplication()));
    }
}
