package com.evrivel.ue4;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.mediatek.magt.IMagtService;
import com.mediatek.magt.LocalMAGTService;
import com.mediatek.magt.MAGTInitProvider;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.SDKConstants;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import platform.server.PlatformServer;


/** The program's start: does Android's part (launches the launcher Activity) and prints what it started. */
@RunWith(RobolectricTestRunner.class)
public class StartHost {
	/** The placeholder launch video (src/main/assets/launch_videos/launchvideo.mp4): 1 s of 320x180 frames. */
	static final int CLIP_MS = 1000, CLIP_WIDTH = 320, CLIP_HEIGHT = 180;

	@Test
	public void start() {
		display();
		// The device's "magt" system service: the SDK's own local service answers in its place.
		ShadowServiceManager.addBinderService("magt", IMagtService.class,
				Robolectric.buildService(LocalMAGTService.class).create().get().binder);
		mediaFramework(CLIP_MS);
		// Android creates the manifest's start-up provider at process start (androidx.startup: MSDK)
		com.ixtefen.sdk.android.MSDKTestStart.start();
		// Android creates the manifest's content providers when the process starts.
		Robolectric.setupContentProvider(MAGTInitProvider.class, "com.ixtefen.game.nfsm.magtinitprovider");
		// The SDK's account server (a sign-in service) is not here: its stand-in answers on 127.0.0.1, and the
		// SDK's API host setting (msdk.api.url) points at it
		com.ixtefen.server.AccountServer accountServer = com.ixtefen.server.AccountServer.start();
		System.setProperty(SDKConstants.BASE_URL_PROPERTY, PlatformServer.start().baseUrl());
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		System.out.println("started " + activity.getClass().getName());
		ViewGroup content = activity.findViewById(android.R.id.content);
		ViewGroup layout = (ViewGroup) content.getChildAt(0);
		for (int i = 0; i < layout.getChildCount(); i++) {
			System.out.println("  shows " + layout.getChildAt(i).getClass().getSimpleName());
		}
		System.out.println("  INTL SDK on " + com.fenvitix.api.INTLSDK.getActivity().getClass().getSimpleName() + ", cutout manager initialised "
				+ com.fenvitix.foundation.Singleton.getSingleton(com.fenvitix.core.cutout.DisplayCutoutManager.class).isInitial()
				+ ", Garena plugins' MSDK environment " + com.ixtefen.sdk.android.MSDK.getConfigs().getEnvironment());
		System.out.println("  MSDK " + com.ixtefen.sdk.android.MSDK.getVersionName() + " started in "
				+ com.ixtefen.sdk.android.MSDK.getApplication().getClass().getSimpleName());
		System.out.println("  account server stand-in at " + accountServer.url() + " (msdk.api.url " + System.getProperty("msdk.api.url") + ")");
		System.out.println("  screen recorder " + com.rallaria.pandora.srp.ScreenRecordAssistant.mScreenRecordMgr.getClass().getSimpleName());
		System.out.println("  platform SDK app " + GGPlatform.getAppId() + ", servers at " + SDKConstants.getBaseUrl());
		System.out.println("  platform plugins " + com.zalsabex.sdk.plugin.GGPluginManager.getInstance().getPlugin("tiktok.share").getId() + ", "
				+ com.zalsabex.sdk.plugin.GGPluginManager.getInstance().getPlugin("gas.share.photo").getId() + "; TikTok SDK initialised "
				+ (com.bytedance.sdk.open.tiktok.TikTokOpenApiFactory.create(activity) != null));
		System.out.println("  magt SDK data for " + MAGTInitProvider.initCache.packageName + ", signature "
				+ (MAGTInitProvider.initCache.signature != null) + ", feature request 0x"
				+ Integer.toHexString(MAGTInitProvider.initCache.featureReq));
		createSurfaces(layout);
		run(16);
		System.out.println("  splash video state " + SplashManager.GetSplashVideoState() + " (playing launch_videos/launchvideo.mp4)");
		run(CLIP_MS);
		System.out.println("  splash video state " + SplashManager.GetSplashVideoState() + " (complete), views left " + layout.getChildCount());
		System.out.println("  performance monitor GPM " + com.valneria.gpm.portal.GPMAgent.getInstance().getSDKVersion()
				+ " started, device id " + com.valneria.gpm.portal.GPMAgent.getInstance().getSDKDefinedDeviceID());
	}

	/**
	 * The host's display: a vsync every 16 ms of the host's clock (about 60 Hz), so the main thread draws a
	 * frame as the clock passes one, as on a device (Robolectric's default draws each asked frame at once).
	 */
	public static void display() {
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
	}

	/** Runs the main thread for ms of the host's clock, one display frame at a time. */
	public static void run(int ms) {
		for (int t = 0; t < ms; t += 16) {
			ShadowLooper.idleMainLooper(Math.min(16, ms - t), TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Android's media framework (ShadowMediaPlayer): every data source is a clip of durationMs whose
	 * decoder reports the frame size before the player is prepared, as the native player does.
	 */
	static void mediaFramework(int durationMs) {
		ShadowMediaPlayer.MediaInfo clip = new ShadowMediaPlayer.MediaInfo(durationMs, 0);
		ShadowMediaPlayer.setMediaInfoProvider(source -> clip);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.postEvent((mp, s) -> {
			MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener");
			if (s.getDataSource() != null && listener != null) {
				listener.onVideoSizeChanged(mp, CLIP_WIDTH, CLIP_HEIGHT);
			}
		}));
	}

	/** The window system's part: gives each SurfaceView of the layout its surface, sized 1080x1920. */
	static void createSurfaces(ViewGroup layout) {
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof SurfaceView) {
				ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) layout.getChildAt(i)).getFakeSurfaceHolder();
				for (android.view.SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
					callback.surfaceCreated(holder);
				}
				holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1920);
			}
		}
	}
}
