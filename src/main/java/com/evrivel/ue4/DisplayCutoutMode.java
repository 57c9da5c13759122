package com.evrivel.ue4;

import android.view.WindowManager;

/** Display cutout helper: sets a window's cutout mode. */
public class DisplayCutoutMode {
	public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams params, int mode) {
		params.layoutInDisplayCutoutMode = mode;
	}
}
