/*
 * Whether the user has agreed to the privacy policy. Crash reporting and bot protection wait for
 * this consent; the game gives it with setAgreed, and it is kept across runs.
 */
package com.ixtefen.sdk.android.privacy

import android.content.Context
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.getStorageName

object PrivacyPolicyManager {
    private const val KEY_AGREED = "agreed"
    private val pending = mutableListOf<() -> Unit>()

    private val preferences
        get() = MSDK.application.getSharedPreferences(MSDK.getStorageName("privacy"), Context.MODE_PRIVATE)

    fun isAgreed(): Boolean = preferences.getBoolean(KEY_AGREED, false)

    /** Records the user's answer; agreeing runs the blocks that were waiting for consent. */
    @JvmStatic
    fun setAgreed(agreed: Boolean) {
        preferences.edit().putBoolean(KEY_AGREED, agreed).apply()
        if (agreed) synchronized(pending) { pending.toList().also { pending.clear() } }.forEach { it() }
    }

    internal fun runOrWait(block: () -> Unit) {
        val now = synchronized(pending) { isAgreed().also { if (!it) pending += block } }
        if (now) block()
    }
}

/** Runs [block] now when consent is given, else once it is. */
fun PrivacyPolicyManager.whenAgreed(block: () -> Unit) = runOrWait(block)
