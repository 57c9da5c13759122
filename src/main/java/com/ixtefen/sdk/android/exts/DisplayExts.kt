/*
 * Finds the default display and converts dp and sp values to pixels. All conversions read display
 * metrics from the application resources held by MSDK rather than from a caller's context.
 * defaultDisplay takes the display-context route on Android 11 and later and the window manager
 * route before that, returning null whenever a service or display is missing.
 */
package com.ixtefen.sdk.android.exts

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.util.TypedValue
import android.view.Display
import android.view.WindowManager
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import kotlin.math.roundToInt

/**
 * NOTE: This API is deprecated in ANDROID_11 (API Level 30)
 */
@Suppress("DEPRECATION")
val Context.defaultDisplay: Display?
    get() = if (BuildEnv.Version.isAndroid11orAbove) {
        (getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)?.getDisplay(Display.DEFAULT_DISPLAY)?.let { display ->
            createDisplayContext(display)?.display
        }
    } else {
        // On older versions an Activity supplies its own window manager; other contexts ask the
        // system service, and a missing service yields a null display.
        val windowManager = when (this) {
            is Activity -> windowManager
            else -> getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        }
        windowManager?.defaultDisplay
    }

/**
 * Rounds to the nearest whole pixel, for example 10 at density 2.75 gives 27.5, which rounds to
 * 28.
 */
val Number.dp: Int
    get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, toFloat(), MSDK.application.resources.displayMetrics).roundToInt()

val Number.dpF: Float
    get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, toFloat(), MSDK.application.resources.displayMetrics)

val Number.sp: Float
    get() {
        val resources = MSDK.application.resources
        // From Android 14 applyDimension applies the platform's non-linear font scaling; earlier
        // versions multiply by scaledDensity and add 0.5, so 14 at scaledDensity 3 gives 42.5.
        return if (BuildEnv.Version.sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, toFloat(), resources.displayMetrics)
        } else {
            toFloat() * resources.displayMetrics.scaledDensity + 0.5f
        }
    }

@Suppress("DEPRECATION")
val Context.screenDensity: Float
    get() = resources.displayMetrics.density
