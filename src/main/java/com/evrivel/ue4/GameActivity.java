package com.evrivel.ue4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.mediatek.magt.MAGTServiceAPI;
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GameApplication.context = this;
		INTLSDK.initialize(this);
		FrameLayout layout = new FrameLayout(this);
		setContentView(layout);
		MAGTServiceAPI.initMAGTData(this);
		LibraryLoader.load("UE4");
		GPMAgent.getInstance().initContext(this, getString(R.string.gpm_app_id), "", false, 0);
		GGPlatform.initialize(this);
		splashManager = new SplashManager(this, layout, SCALE_MODE_FIT);
		splashManager.SetCallbackListener(this);
		ScreenRecordAssistant.initScreenRecord(this);
	}

	@Override
	public void OnSplashComplete(boolean failed) {
		splashManager.Release();
		GPMAgent.startUpFinish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		QRCodeHelper.handleGameActivityResult(requestCode, resultCode, data);
		ScreenRecordAssistant.onActivityResult(requestCode, resultCode, data);
		GGPlatform.handleActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		ScreenRecordAssistant.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onDestroy() {
		GameApplication.context = getApplicationContext();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		splashManager.Pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		splashManager.Resume();
	}
}
