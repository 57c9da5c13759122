/*
 * Starts GameActivity under Robolectric with StartHost's display and media set-up. The first test
 * follows the launch video from its view being added, through playback once surfaces exist, to the
 * view's removal after one clip length. The second checks that the MAGT content provider leaves
 * exactly one AppObserver among the application's lifecycle callbacks after the activity has
 * started.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.mediatek.magt.MAGTInitProvider;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	@Test
	public void startPlaysLaunchVideoThenRemovesIt() {
		// Set up before the activity is built so every player created reports a 1000 ms clip and
		// its frame size.
		StartHost.mediaFramework(StartHost.CLIP_MS);
		StartHost.display();
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		// 200 ms of main-thread time lets the splash view be added to the layout.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(layout.getChildAt(0) instanceof SplashVideoView);
		// Surfaces exist only after the view does; one 16 ms frame then starts playback.
		StartHost.createSurfaces(layout);
		StartHost.run(16);
		assertEquals(SplashVideoView.STATUS_STARTED, SplashManager.GetSplashVideoState());
		// After one clip length the video is complete and the layout has no views left.
		StartHost.run(StartHost.CLIP_MS);
		assertEquals(SplashVideoView.STATUS_COMPLETE, SplashManager.GetSplashVideoState());
		assertEquals(0, layout.getChildCount());
	}

	@Test
	public void magtStartsOnceFromItsProvider() {
		Robolectric.setupContentProvider(MAGTInitProvider.class, "com.ixtefen.game.nfsm.magtinitprovider");
		StartHost.display();
		Robolectric.buildActivity(GameActivity.class).setup();
		List<?> callbacks = ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "mActivityLifecycleCallbacks");
		// Counts by class name; a count of 1 means starting the activity added no second observer.
		assertEquals(1, callbacks.stream().filter(c -> c.getClass().getName().equals("com.mediatek.magt.AppObserver")).count());
	}
}
