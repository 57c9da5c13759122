/*
 * Hosts the game in one Activity. onCreate makes the activity the shared context, initializes the
 * INTL, GPM and GG platform SDKs, loads the engine library into a FrameLayout content view, and
 * starts a SplashManager on that layout with this activity as its listener. When the splash
 * reports completion, the splash is released and GPM is told that start-up has finished. The
 * lifecycle callbacks forward to the INTL lifecycle observer, and pause and resume also reach the
 * splash manager. Activity and permission results additionally go to the QR and screen-recording
 * helpers.
 */
package com.evrivel.ue4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.fenvitix.GarenaLifeCycleObserver;
import com.fenvitix.api.INTLSDK;
import com.tencent.pr.qrcode.QRCodeHelper;
import com.ixtefen.game.nfsm.R;
import com.valneria.gpm.portal.GPMAgent;
import com.rallaria.pandora.srp.ScreenRecordAssistant;
import com.zalsabex.sdk.GGPlatform;

/** The launcher Activity: loads the game library and shows the launch video over its layout. */
public class GameActivity extends Activity implements SplashManager.Callback {
	static final int SCALE_MODE_FIT = 1;

	private SplashManager splashManager;
	/** The INTL plugins' lifecycle hook: this activity's lifecycle, intents and results go to it. */
	private final GarenaLifeCycleObserver intlLifeCycle = new GarenaLifeCycleObserver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the SDKs and the library load, so that code reading GameApplication.context
		// during start-up gets this activity.
		GameApplication.context = this;
		INTLSDK.initialize(this);
		FrameLayout layout = new FrameLayout(this);
		setContentView(layout);
		LibraryLoader.load("UE4");
		GPMAgent.getInstance().initContext(this, getString(R.string.gpm_app_id), "", false, 0);
		GGPlatform.initialize(this);
		intlLifeCycle.onCreate(savedInstanceState);
		// The launching intent is passed on here, and later intents arrive through onNewIntent.
		intlLifeCycle.notifyReceiveIntent(getIntent());
		splashManager = new SplashManager(this, layout, SCALE_MODE_FIT);
		splashManager.SetCallbackListener(this);
		ScreenRecordAssistant.initScreenRecord(this);
	}

	@Override
	public void OnSplashComplete(boolean failed) {
		// Runs whether or not the splash failed: the flag is not read, and release and start-up
		// completion happen either way.
		splashManager.Release();
		GPMAgent.startUpFinish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		QRCodeHelper.handleGameActivityResult(requestCode, resultCode, data);
		ScreenRecordAssistant.onActivityResult(requestCode, resultCode, data);
		// the Garena payment's result, or GGPlatform's
		intlLifeCycle.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		ScreenRecordAssistant.onRequestPermissionsResult(requestCode, permissions, grantResults);
		intlLifeCycle.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		intlLifeCycle.onNewIntent(intent);
		intlLifeCycle.notifyReceiveIntent(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		intlLifeCycle.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		intlLifeCycle.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		intlLifeCycle.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		intlLifeCycle.onDestroy();
		// Points the shared field back at the application context before the activity is
		// destroyed, so it stops referring to this activity.
		GameApplication.context = getApplicationContext();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// splashManager is assigned in onCreate, so it is already set by the time pause and resume
		// run.
		splashManager.Pause();
		intlLifeCycle.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		splashManager.Resume();
		intlLifeCycle.onResume();
	}
}
