/*
 * Drives the recorder's post-processing under Robolectric: render hooks, video info and MD5,
 * clipping, header and tail merges, and album writes. Media files are faked by writing byte
 * patterns and registering shadow metadata, extractor tracks and codecs. setUp builds a host
 * activity, initialises the assistant on it and installs a listener that records each report as
 * "id,code,info"; every test then asserts on that list. ScreenRecordAssistant's gated entry points
 * refuse this work, as the first test shows, so most tests call the recorder object directly.
 * Reports from background work are awaited with awaitEvents, which only polls and never fails by
 * itself.
 */
package com.rallaria.pandora.nsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaScannerConnection;
import android.opengl.EGL14;
import android.net.Uri;
import android.provider.MediaStore;

import app.capture.encoder.MediaMuxerWrapper;
import app.capture.encoder.RenderTextureEncoder;
import app.capture.encoder.TextureRenderer;
import app.common.RecordState;
import app.media.capture.encoder.video.record.TextureRecordService;
import app.recorder.ScreenRecorder;
import app.support.RecordPathProvider;
import com.rallaria.pandora.srp.ScreenRecordAssistant;
import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** Behind the licence gate: render hooks, video info, clip and merge, header/tail merge and the album. */
@RunWith(RobolectricTestRunner.class)
public class IRecorderProtocolTest {
    /**
     * A copy-on-write list, so the listener can add from a worker thread while the test thread
     * reads its size in awaitEvents or takes an element.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Activity host;
    private IRecorderProtocol recorder;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The path root is a static field; it is cleared before initialising so no root from an
        // earlier test in the same process is reused.
        RecordPathProvider.rootDir = null;
        ScreenRecordAssistant.initScreenRecord(host);
        ScreenRecordAssistant.setScreenRecordListener((id, code, info) -> events.add(id + "," + code + "," + info));
        // The recorder behind the assistant; calling it directly skips the gate that refuses the
        // same work in licenceGateRefusesPostProcessing.
        recorder = ScreenRecordAssistant.mScreenRecordMgr;
    }

    /**
     * Writes a file of the given size into the folder of type 2 and returns its full path. The
     * byte at offset n is (byte) n, which is n mod 256; the MD5 test rebuilds its expected samples
     * from this pattern.
     */
    private String video(String name, int bytes) throws Exception {
        File file = new File(RecordPathProvider.getPath(2, false), name);
        byte[] data = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            data[i] = (byte) i;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file.getPath();
    }

    /**
     * Polls every 10 ms for at most 300 rounds, about 3 s, until count reports have arrived. On
     * timeout it returns quietly, and the caller's assertions then report the shortfall.
     */
    private void awaitEvents(int count) throws InterruptedException {
        for (int i = 0; i < 300 && events.size() < count; i++) {
            Thread.sleep(10);
        }
    }

    /**
     * Digests the expected bytes into the string form that is compared with the reported md5
     * value.
     */
    private static String md5Of(byte[] sample) {
        return tools.DigestUtil.digest(sample, "MD5");
    }

    /**
     * No licence is set up, so each gated entry point answers -1000 "auth fail" at once.
     * generateMomentsVideo reports under id 3, which is why the list reads 1, 3, 2, 4, 5, 6 in
     * call order.
     */
    @Test
    public void licenceGateRefusesPostProcessing() {
        ScreenRecordAssistant.generateVideoCover(1, "{}");
        ScreenRecordAssistant.generateMomentsVideo("[]");
        ScreenRecordAssistant.clipVideo(2, "[]");
        ScreenRecordAssistant.videoMerge(4, "a.mp4", "h.mp4", "t.mp4");
        ScreenRecordAssistant.moveImageToAlbum(5, "album", "a.png");
        ScreenRecordAssistant.moveVideoToAlbum(6, "album", "a.mp4");
        assertEquals("[1,-1000,auth fail, 3,-1000,auth fail, 2,-1000,auth fail, 4,-1000,auth fail, 5,-1000,auth fail, 6,-1000,auth fail]",
                events.toString());
    }

    @Test
    public void renderHooksStoreValuesThatTheTextureEncoderReads() throws Exception {
        // While the state is 102 (recording), the capture source cannot change: the call with 2 is
        // ignored and 1 remains.
        ScreenRecordAssistant.setCaptureSource(1);
        assertEquals(1, ScreenRecordAssistant.getCaptureSource());
        RecordState.state = 102;
        ScreenRecordAssistant.setCaptureSource(2);
        assertEquals(1, ScreenRecordAssistant.getCaptureSource());
        RecordState.reset();
        // Seeded with a placeholder, so the next assertion proves that setShareRenderContext
        // overwrote key 102201 with the current EGL context.
        UserSettings.put(102201, (Object) "none");
        ScreenRecordAssistant.setShareRenderContext();
        assertEquals(EGL14.eglGetCurrentContext(), UserSettings.getObject(102201));
        // Texture id 42 at 640x360; the height 360 lands under key 103205.
        ScreenRecordAssistant.setCaptureTexture(42, 640, 360);
        assertEquals(360, UserSettings.getInt(103205, 0));

        // A texture encoder wired to a TextureRecordService and marked as recording is installed
        // as the recorder's capture service. This gives onPostRender a frame queue to push the
        // stored texture id into.
        TextureRecordService service = new TextureRecordService();
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(new File(host.getFilesDir(), "t.mp4").getPath(), service.renderCallback);
        RenderTextureEncoder encoder = new RenderTextureEncoder(muxer, service.encoderCallback, 640, 360, 2000000);
        encoder.recording = true;
        encoder.textureReader = new TextureRenderer(640, 360, null, service.encoderCallback);
        service.encoder = encoder;
        ((ScreenRecorder) recorder).captureService = service;
        ScreenRecordAssistant.onPostRender();
        assertEquals("[42]", TextureRenderer.frameQueue.toString());
        // Changing the texture while recording still takes effect: the next post-render queues 7,
        // and the queue then holds only that id.
        RecordState.state = 102;
        ScreenRecordAssistant.setCaptureTexture(7, 640, 360);
        ScreenRecordAssistant.onPostRender();
        assertEquals("[7]", TextureRenderer.frameQueue.toString());
        RecordState.reset();
        ScreenRecordAssistant.clearAllOnPostRender();
        UserSettings.put(102202, 0L);

        // the frame interval follows the frame rate (the host clock): 20 ms is more than one frame at 60 fps
        ReflectionHelpers.setStaticField(ScreenRecordAssistant.class, "mLastFrameTime", 0L);
        // mLastFrameTime was zeroed, so the first call is far from any earlier frame and is kept.
        // The second call comes well within the roughly 16.7 ms (1000 / 60) of one 60 fps frame,
        // so it is dropped.
        boolean first = ScreenRecordAssistant.isNeedToDropFrame(60);
        boolean early = ScreenRecordAssistant.isNeedToDropFrame(60);
        android.os.SystemClock.sleep(20);
        boolean late = ScreenRecordAssistant.isNeedToDropFrame(60);
        assertEquals("[false, true, false]", Arrays.asList(first, early, late).toString());
    }

    /**
     * Registers a fake AVC encoder, then captures for 200 ms, pauses for 100 ms and resumes.
     * pendingFrames must keep growing over the next 200 ms, and the render thread must still be
     * alive, so a pause does not end frame delivery. The sleeps are the test's only
     * synchronisation.
     */
    @Test
    public void textureCaptureGoesOnAfterAPause() throws Exception {
        // the device's part: a surface-input AVC encoder
        MediaFormat avc = MediaFormat.createVideoFormat("video/avc", 640, 360);
        // The codec list entry advertises the surface colour format, so a surface-input encoder
        // can be found for video/avc at 640x360.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        // Input and output buffers are 4096 bytes each, and the codec copies every input buffer
        // straight to its output.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        TextureRecordService service = new TextureRecordService();
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(new File(host.getFilesDir(), "p.mp4").getPath(), service.renderCallback);
        RenderTextureEncoder encoder = new RenderTextureEncoder(muxer, service.encoderCallback, 640, 360, 2000000);
        encoder.startCapture();
        Thread.sleep(200);
        encoder.pause();
        Thread.sleep(100);
        encoder.resume();
        int frames = encoder.pendingFrames;
        Thread.sleep(200);
        assertTrue(encoder.pendingFrames > frames);
        assertTrue(encoder.textureReader.renderThread.isAlive());
        // Stops the capture this test started.
        encoder.stopRecording();
    }

    @Test
    public void videoInfoCoverAndSampledMd5() throws Exception {
        String path = video("info.mp4", 10000);
        // Key 9 is the retriever's duration key; 12500 ms comes back below as a duration of 12.5.
        ShadowMediaMetadataRetriever.addMetadata(path, 9, "12500");
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        // The 400x300 frame fits a 200x200 box by scaling min(200/400, 200/300) = 0.5, which gives
        // 200x150.
        ScreenRecordAssistant.setCoverSize(200, 200);
        // Both calls report before returning, which is why events.get(0) and get(1) are read
        // without waiting. Text that is not JSON gives code -1.
        ScreenRecordAssistant.getVideoInfo(4, "{\"paths\":[\"" + path + "\"]}");
        ScreenRecordAssistant.getVideoInfo(5, "not json");
        JSONObject info = new JSONArray(events.get(0).substring("4,0,".length())).getJSONObject(0);
        assertEquals(12.5, info.getDouble("duration"), 0);
        assertEquals(10000, info.getLong("fileSize"));
        // scaled into the 200x200 cover box, keeping the aspect
        assertTrue(info.getString("cover").endsWith("_200x150.png"));
        assertTrue(events.get(1).startsWith("5,-1,"));

        // MD5 of 512 bytes: the first 256 and the 256 that end 256 bytes before the end; a small file is zero-padded
        byte[] sample = new byte[512];
        // For the 10000-byte file, the second block starts at 10000 - 512 = 9488. Its bytes are
        // therefore (byte) 9488 to (byte) 9743, following the pattern that video() writes.
        for (int i = 0; i < 256; i++) {
            sample[i] = (byte) i;
            sample[256 + i] = (byte) (9488 + i);
        }
        assertEquals(md5Of(sample), info.getString("md5"));
        String small = video("small.mp4", 100);
        events.clear();
        // getVideoMd5 and generatePandoraJson report from background work in either order, and
        // awaitEvents(2) waits for both.
        ScreenRecordAssistant.getVideoMd5(6, "{\"paths\":[\"" + small + "\"]}");
        recorder.generatePandoraJson(7, "{\"paths\":[\"" + path + "\"],\"timeUs\":[0]}", true);
        awaitEvents(2);
        // The 100-byte file is shorter than one block, so the expected sample is its 100 bytes
        // followed by 412 zeros.
        byte[] padded = new byte[512];
        for (int i = 0; i < 100; i++) {
            padded[i] = (byte) i;
        }
        assertTrue(events.contains("6,0," + new JSONObject().put(small, md5Of(padded))));
        // Picks the report with id 7; substring(4) strips "7,0,". Its array maps the video path to
        // a cover file that must exist on disk.
        String covers = events.get(events.get(0).startsWith("7,") ? 0 : 1);
        assertTrue(new File(new JSONArray(covers.substring(4)).getJSONObject(0).getString(path)).exists());
    }

    @Test
    public void clipKeepsSpansOfThreeSecondsAndNamesNewClips() throws Exception {
        // A 4096-byte source, which the extractor shadow reads as a single sample at 0 ms.
        String src = video("match.mp4", 4096);
        // the device's media framework reads it as one track of a 4096-byte sample at 0 ms
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(src), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[4096]);
        // The destination is created beforehand and given a 4000 ms duration in the retriever.
        String dest = new File(RecordPathProvider.getPath(5, false), "moment.mp4").getPath();
        new File(dest).createNewFile();
        ShadowMediaMetadataRetriever.addMetadata(dest, 9, "4000");
        // Two spans, 4000 ms and 2000 ms long; only the first reaches the three seconds named in
        // the test.
        String spans = "[{\"startTime\":0,\"endTime\":4000},{\"startTime\":6000,\"endTime\":8000}]";
        recorder.generateMomentVideo(8, "[{\"srcVideoPath\":\"" + src + "\",\"destVideoPath\":\"" + dest + "\",\"withCover\":false,\"timestamps\":" + spans + "}]");
        // The first report is progress {"speed":100} and the second is the clip list. The
        // destination ends up 4096 bytes long, which is the single sample copied.
        awaitEvents(2);
        assertEquals("8,0,{\"speed\":100}", events.get(0));
        JSONObject clip = new JSONArray(events.get(1).substring("8,0,".length())).getJSONObject(0);
        assertEquals(dest, clip.getString("path"));
        assertEquals(4096, new File(dest).length());
        // the 2000 ms span is dropped; the one kept holds the sample at 0 ms
        assertEquals("[{\"startTime\":0,\"endTime\":4000}]", clip.getJSONArray("timestamps").toString());
        assertEquals("[{\"startTime\":0,\"endTime\":0}]", clip.getJSONArray("actualTimestamps").toString());

        // event -1 (generateMomentsVideo) reports as 3 into a new file <time>_<index>.mp4 of type 5
        events.clear();
        // The final report carries an empty list here, even though a clip file with index 0 is
        // written.
        recorder.generateMomentVideo(-1, "[{\"srcVideoPath\":\"" + src + "\",\"timestamps\":" + spans + "}]");
        awaitEvents(2);
        assertEquals("[3,0,{\"speed\":100}, 3,0,[]]", events.toString());
        assertTrue(Arrays.stream(new File(RecordPathProvider.getPath(5, false)).list()).anyMatch(n -> n.endsWith("_0.mp4")));

        events.clear();
        // Both answer at once, with no background work: an empty source path gives -2, and an
        // empty list gives -1.
        recorder.generateMomentVideo(9, "[{\"srcVideoPath\":\"\"}]");
        recorder.generateMomentVideo(10, "[]");
        assertEquals("[9,-2,please invoke startRecord first, 10,-1,video edit info invalid]", events.toString());

        // a source the media framework cannot read is reported failed, with no clip
        events.clear();
        // No track is registered for broken.mp4, so only a progress report {"speed":0} with code
        // -1 arrives, and awaitEvents(2) runs to its roughly 3 s limit.
        recorder.generateMomentVideo(11, "[{\"srcVideoPath\":\"" + video("broken.mp4", 64) + "\",\"timestamps\":" + spans + "}]");
        awaitEvents(2);
        assertEquals("[11,-1,{\"speed\":0}]", events.toString());

        // so is one whose kept span holds none of its samples
        events.clear();
        // The 4000 to 8000 ms span is long enough to keep, but the only sample sits at 0 ms.
        // Nothing is copied, and the same failure results.
        recorder.generateMomentVideo(12, "[{\"srcVideoPath\":\"" + src + "\",\"timestamps\":[{\"startTime\":4000,\"endTime\":8000}]}]");
        awaitEvents(2);
        assertEquals("[12,-1,{\"speed\":0}]", events.toString());
    }

    /**
     * The image merge reports through the main looper, so the test idles it before reading. Before
     * the merged file exists, the image merge answers -911. Once merge_<name> sits beside the
     * source, both videoMergeInner with only a header and videoMergeImage answer 0 with that path.
     */
    @Test
    public void headerTailMergeAnswersWithTheMergedFileOrAnError() throws Exception {
        String src = video("clip.mp4", 10);
        ScreenRecordAssistant.videoMergeImage(1, src, "logo.png", false);
        ShadowLooper.idleMainLooper();
        assertTrue(events.get(0).startsWith("1,-911,not found VideoUtilExt"));
        // The merged name is merge_ followed by the source's file name, in the source's folder.
        File merged = new File(new File(src).getParent(), "merge_clip.mp4");
        merged.createNewFile();
        events.clear();
        recorder.videoMergeInner(2, src, "header.mp4", "");
        ScreenRecordAssistant.videoMergeImage(3, src, "logo.png", false);
        ScreenRecordAssistant.videoMergeImage(4, "", "logo.png", false);
        ShadowLooper.idleMainLooper();
        // Both an empty string and null count as an empty header or tail.
        recorder.videoMergeInner(5, src, "", null);
        assertEquals("[2,0," + merged.getPath() + ", 3,0," + merged.getPath() + ", 4,-2,src path is empty, 5,-1,header and tail both empty]",
                events.toString());
    }

    /**
     * Without IsSupportGallery in the asset properties, album calls answer 0 with the method name
     * and leave the content resolver untouched. With it set to "true", the scan inserts a
     * MediaStore row under DCIM, writes all 64 bytes into it and hands the row URI to the scan
     * listener. Deleting by that URI then issues one delete. The property is removed in finally
     * because DefaultSettings is shared by the whole process.
     */
    @Test
    public void albumIsWrittenOnlyWhenTheGalleryIsSupported() throws Exception {
        String src = video("album.mp4", 64);
        MediaScannerConnection.OnScanCompletedListener done = (path, uri) -> events.add("scanned," + uri);
        recorder.scanSavedMediaFile(1, src, "album.mp4", done, false);
        ScreenRecordAssistant.deleteVideoByAlbum(2, "album", "content://media/external/video/media/1");
        ShadowContentResolver resolver = shadowOf(host.getContentResolver());
        assertEquals(0, resolver.getInsertStatements().size());
        assertEquals(0, resolver.getDeleteStatements().size());
        assertEquals("[1,0,moveVideoToAlbum, 2,0,deleteVideoByAlbum]", events.toString());

        Properties config = ReflectionHelpers.getField(DefaultSettings.getInstance(), "mAssetProperties");
        config.setProperty("IsSupportGallery", "true");
        // The first inserted row is expected at id 1.
        Uri row = Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1");
        try {
            events.clear();
            recorder.scanSavedMediaFile(3, src, "album.mp4", done, false);
            // The scan reports to its own listener from background work, hence the wait.
            awaitEvents(1);
            assertEquals("scanned," + row, events.get(0));
            assertEquals(64, host.getContentResolver().openInputStream(row).readAllBytes().length);
            assertEquals("DCIM", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            ScreenRecordAssistant.deleteVideoByAlbum(4, "album", events.get(0).substring("scanned,".length()));
            assertEquals(1, resolver.getDeleteStatements().size());
        } finally {
            config.remove("IsSupportGallery");
        }
    }
}
