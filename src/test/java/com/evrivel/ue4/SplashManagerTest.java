/*
 * Tests SplashManager's choice of launch video, its timeout, its failure path and how it sizes the
 * video view. startSplash builds a manager on a fresh FrameLayout, records each completion flag,
 * idles until the video view exists in PREPARE state, then gives it surfaces and idles again so
 * playback can begin. As asserted here, completions gets false after a video played or timed out
 * and true when none could be played.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SplashManagerTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * One flag per completion callback, in order.
	 */
	private final List<Boolean> completions = new ArrayList<>();
	private FrameLayout layout;

	private void startSplash(Context context, int scaleMode) {
		layout = new FrameLayout(app);
		new SplashManager(context, layout, scaleMode).SetCallbackListener(completions::add);
		// 200 ms of main-thread time for the manager to add its video view before the state check.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals(SplashVideoView.STATUS_PREPARE, ((SplashVideoView) layout.getChildAt(0)).GetSplashVideoState());
		StartHost.createSurfaces(layout);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void configuredVideoPlaysToItsEnd() throws Exception {
		// Folder under the files directory where the manager looks for video_config.txt and its
		// videos.
		File dir = new File(app.getFilesDir(), "UE4Game/nfsm/nfsm/Saved/Movies/LaunchVideos");
		dir.mkdirs();
		File video = new File(dir, "event.mp4");
		video.createNewFile();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = System.currentTimeMillis();
		try (FileWriter config = new FileWriter(new File(dir, "video_config.txt"))) {
			// The first line's window ended long ago; the second spans an hour either side of now,
			// so event.mp4 is the one chosen.
			config.write("2000-01-01 00:00:00|2000-01-02 00:00:00|old.mp4\n"
					+ format.format(now - 3600_000) + "|" + format.format(now + 3600_000) + "|event.mp4\n");
		}
		StartHost.mediaFramework(StartHost.CLIP_MS);
		ShadowMediaPlayer.MediaInfo clip = new ShadowMediaPlayer.MediaInfo(StartHost.CLIP_MS, 0);
		// Only event.mp4 gets media info; every other source gets null.
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(video.getPath())) ? clip : null);
		startSplash(app, 1);
		assertEquals(SplashVideoView.STATUS_STARTED, SplashManager.GetSplashVideoState());
		ShadowLooper.idleMainLooper(StartHost.CLIP_MS, TimeUnit.MILLISECONDS);
		assertEquals(SplashVideoView.STATUS_COMPLETE, SplashManager.GetSplashVideoState());
		assertEquals(Collections.singletonList(false), completions);
	}

	@Test
	public void longVideoTimesOut() {
		// A 20 s clip outlasts the timeout: nothing completes at 8499 ms, and one more millisecond
		// (8500) ends it as COMPLETE with false.
		StartHost.mediaFramework(20_000);
		startSplash(app, 1);
		assertEquals(SplashVideoView.STATUS_STARTED, SplashManager.GetSplashVideoState());
		ShadowLooper.idleMainLooper(8499, TimeUnit.MILLISECONDS);
		assertEquals(Collections.emptyList(), completions);
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertEquals(SplashVideoView.STATUS_COMPLETE, SplashManager.GetSplashVideoState());
		assertEquals(Collections.singletonList(false), completions);
	}

	@Test
	public void noVideoFails() {
		StartHost.mediaFramework(StartHost.CLIP_MS);
		// The system's assets hold no launch video, so nothing can play: state FAILED and
		// completion true.
		Context noAssets = new ContextWrapper(app) {
			@Override
			public AssetManager getAssets() {
				return Resources.getSystem().getAssets();
			}
		};
		startSplash(noAssets, 1);
		assertEquals(SplashVideoView.STATUS_FAILED, SplashManager.GetSplashVideoState());
		assertEquals(Collections.singletonList(true), completions);
	}

	@Test
	public void scaleModesSizeTheViewToTheVideo() {
		StartHost.mediaFramework(StartHost.CLIP_MS);
		// Each row is scale mode, width, height: mode 0 keeps 320x180; mode 1 fits the 1080 width,
		// 180 * 1080 / 320 = 607.5 giving 607; mode 2 fills the 1920 height, 320 * 1920 / 180 =
		// 3413.3 giving 3413.
		int[][] expected = {{0, 320, 180}, {1, 1080, 607}, {2, 3413, 1920}}; // surface 1080x1920, video 320x180
		for (int[] mode : expected) {
			startSplash(app, mode[0]);
			ViewGroup.LayoutParams params = layout.getChildAt(0).getLayoutParams();
			// The message names the failing row.
			assertEquals(Arrays.toString(mode), mode[1] + "x" + mode[2], params.width + "x" + params.height);
		}
	}
}
