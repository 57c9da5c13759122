/*
 * Provides a restartable one-shot timer that runs a suspend callback on the main thread after a
 * delay. Each start cancels the job held from the previous start.
 */
package com.ixtefen.sdk.android.app

import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import com.ixtefen.sdk.android.executor.MSDKDispatchers

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@JacocoExcludeGenerated
class AppTimer {
    @Volatile
    private var timerJob: Job? = null

    fun cancel() {
        timerJob?.cancel()
        timerJob = null
    }

    fun start(delayMillis: Long, onTimeoutSuspend: suspend () -> Unit): AppTimer {
        // Cancelling first means restarting replaces the earlier pending timeout instead of adding
        // a second one.
        cancel()
        // A zero or negative delay runs the callback right away on Main.immediate. That job is
        // never stored in timerJob, so cancel() cannot stop it.
        if (delayMillis <= 0) {
            GlobalScope.launch(Dispatchers.Main.immediate) {
                onTimeoutSuspend.invoke()
            }
        } else {
            // The wait runs on MSDKDispatchers.IO, and only the callback itself switches to
            // Dispatchers.Main.
            timerJob = GlobalScope.launch(MSDKDispatchers.IO) {
                try {
                    delay(delayMillis)
                    withContext(Dispatchers.Main) {
                        onTimeoutSuspend.invoke()
                    }
                } catch (e: CancellationException) {
                }
            }
        }
        return this
    }
}
