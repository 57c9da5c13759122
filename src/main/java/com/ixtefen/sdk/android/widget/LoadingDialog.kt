/*
 * A small dialog with a spinning progress bar shown while the SDK works; nothing is shown once
 * the activity is finishing.
 */
package com.ixtefen.sdk.android.widget

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ProgressBar

class LoadingDialog(private val activity: Activity) {
    private val dialog = Dialog(activity).apply {
        setContentView(ProgressBar(activity))
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun showSafely(cancelable: Boolean = false): LoadingDialog {
        if (!activity.isFinishing && !activity.isDestroyed) {
            dialog.setCancelable(cancelable)
            dialog.show()
        }
        return this
    }

    fun dismiss() {
        if (dialog.isShowing) dialog.dismiss()
    }
}
