/*
 * Helpers for both androidx and platform fragments: orientation checks, starting activities only
 * when PackageManagerUtils.isIntentValid accepts the intent, removing a fragment from its manager,
 * and back-press handling. The start helpers return false instead of launching, so callers must
 * check the result to know whether anything started.
 */
package com.ixtefen.sdk.android.exts

import android.content.Intent
import android.content.res.Configuration
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.ixtefen.sdk.android.utils.PackageManagerUtils

val Fragment.isLandscape: Boolean
    get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

@Suppress("DEPRECATION")
val android.app.Fragment.isLandscape: Boolean
    get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

fun Fragment.startActivitySafely(intent: Intent): Boolean {
    if (!PackageManagerUtils.isIntentValid(intent)) {
        return false
    }
    startActivity(intent)
    return true
}

@Suppress("DEPRECATION")
fun android.app.Fragment.startActivityForResultSafely(
    intent: Intent,
    requestCode: Int
): Boolean {
    if (!PackageManagerUtils.isIntentValid(intent)) {
        return false
    }
    startActivityForResult(intent, requestCode)
    return true
}

@Suppress("DEPRECATION")
fun android.app.Fragment.startActivitySafely(intent: Intent): Boolean {
    if (!PackageManagerUtils.isIntentValid(intent)) {
        return false
    }
    startActivity(intent)
    return true
}

fun Fragment.finish() {
    // A fragment that is not added has no manager to remove it from, so the call does nothing;
    // commitAllowingStateLoss lets removal run after state is saved, at the cost that the removal
    // can be lost on restore.
    if (!isAdded) {
        return
    }
    parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
}

@Suppress("DEPRECATION")
fun android.app.Fragment.finish() {
    if (!isAdded) {
        return
    }
    fragmentManager!!.beginTransaction().remove(this).commitAllowingStateLoss()
}

/**
 * The registered callback runs block, disables itself and calls the activity's onBackPressed again
 * so the next handler or default back behavior runs instead of re-entering this callback; it stays
 * disabled, so a later back press skips block.
 */
fun Fragment.onBackPressed(block: (OnBackPressedCallback) -> Unit) {
    requireActivity().let { activity ->
        activity.onBackPressed {
            block(it)
            it.isEnabled = false
            activity.onBackPressed()
        }
    }
}
