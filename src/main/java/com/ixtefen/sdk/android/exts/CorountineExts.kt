/*
 * Chooses a coroutine scope for a context and resumes continuations without throwing once they are
 * no longer active. A LifecycleOwner gets its androidx lifecycleScope, an Activity that is not one
 * gets the SDK's own lifecycleScope, and any other context falls back to GlobalScope, where work
 * is not tied to any screen.
 */
package com.ixtefen.sdk.android.exts

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.isActive

@JacocoExcludeGenerated
val Context.coroutineScope: CoroutineScope
    get() = when (this) {
        is LifecycleOwner -> lifecycleScope
        is Activity -> lifecycleScope
        else -> GlobalScope
    }

/**
 * A cancelled scope is swapped for GlobalScope, so work launched through the result still runs and
 * is no longer cancelled with the original scope.
 */
fun CoroutineScope.orGlobal(): CoroutineScope = if (isActive) {
    this
} else {
    GlobalScope
}

/**
 * The isActive check skips a continuation that was cancelled or already resumed, and the catch
 * absorbs the IllegalStateException thrown when it is resumed a second time after that check.
 */
@JacocoExcludeGenerated
fun <T> CancellableContinuation<T>.safeResume(value: T) {
    if (isActive) {
        try {
            resume(value)
        } catch (_: IllegalStateException) {
        }
    }
}

@JacocoExcludeGenerated
fun <T> CancellableContinuation<T>.safeResumeWithException(exception: Throwable) {
    if (isActive) {
        try {
            resumeWithException(exception)
        } catch (_: IllegalStateException) {
        }
    }
}
