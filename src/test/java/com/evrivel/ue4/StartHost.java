package com.evrivel.ue4;

import android.view.ViewGroup;

import com.mediatek.magt.IMagtService;
import com.mediatek.magt.LocalMAGTService;
import com.mediatek.magt.MAGTInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;


/** The program's start: does Android's part (launches the launcher Activity) and prints what it started. */
@RunWith(RobolectricTestRunner.class)
public class StartHost {
	@Test
	public void start() {
		// The device's "magt" system service: the SDK's own local service answers in its place.
		ShadowServiceManager.addBinderService("magt", IMagtService.class,
				Robolectric.buildService(LocalMAGTService.class).create().get().binder);
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
		System.out.println("started " + activity.getClass().getName());
		ViewGroup content = activity.findViewById(android.R.id.content);
		ViewGroup layout = (ViewGroup) content.getChildAt(0);
		for (int i = 0; i < layout.getChildCount(); i++) {
			System.out.println("  shows " + layout.getChildAt(i).getClass().getSimpleName());
		}
		System.out.println("  INTL SDK on " + com.fenvitix.api.INTLSDK.getActivity().getClass().getSimpleName() + ", cutout manager initialised "
				+ com.fenvitix.foundation.Singleton.getSingleton(com.fenvitix.core.cutout.DisplayCutoutManager.class).isInitial());
		System.out.println("  splash video state " + SplashManager.GetSplashVideoState());
		System.out.println("  magt SDK data for " + MAGTInitProvider.initCache.packageName + ", signature "
				+ (MAGTInitProvider.initCache.signature != null) + ", feature request 0x"
				+ Integer.toHexString(MAGTInitProvider.initCache.featureReq));
	}
}
