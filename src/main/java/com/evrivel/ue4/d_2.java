package com.evrivel.ue4;

import android.view.WindowManager;

/** Display cutout helper: sets a window's cutout mode. */
public class d_2 {
	public static void a(WindowManager.LayoutParams params, int mode) {
		params.layoutInDisplayCutoutMode = mode;
	}
}
