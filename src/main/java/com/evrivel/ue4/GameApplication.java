package com.evrivel.ue4;

import android.app.Application;
import android.content.Context;

/**
 * The game's Application: keeps its context for the engine's Java side (LibraryLoader, QR scan).
 * While the game's activity runs, GameActivity puts itself here, so screens started from this
 * context (the QR scan) report their results back to it.
 */
public class GameApplication extends Application {
	static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
