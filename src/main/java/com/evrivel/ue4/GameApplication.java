package com.evrivel.ue4;

import android.app.Application;
import android.content.Context;

/** The game's Application: keeps its context for the engine's Java side (LibraryLoader, QR scan). */
public class GameApplication extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
