/*
 * Runs a callback-based init function at most one attempt at a time and publishes its progress as
 * a state flow. initIfNeeded claims the attempt atomically and suspends until the callback
 * reports. On success the state becomes INITIALIZED; on failure or cancellation it returns to
 * NOT_INITIALIZED, so a later call retries. observerInit turns state changes into callback
 * results, and unInitialize resets everything.
 */
package com.ixtefen.sdk.android.app

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.MSDKError

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.suspendCancellableCoroutine

class AsyncInitializer {
    private enum class State { NOT_INITIALIZED, INITIALIZING, INITIALIZED }

    private val state = MutableStateFlow(State.NOT_INITIALIZED)

    @Volatile
    private var result: Result<String>? = null

    /**
     * Non-null only when the last stored result was a failure.
     */
    private val error: MSDKError?
        get() = (result as? Result.Failure)?.error

    suspend fun initIfNeeded(function: (callback: Callback<String>) -> Unit) {
        // The atomic compare-and-set lets exactly one caller start; other callers return at once,
        // without waiting, while the state is INITIALIZING or INITIALIZED.
        if (!state.compareAndSet(State.NOT_INITIALIZED, State.INITIALIZING)) {
            return
        }

        suspendCancellableCoroutine<Unit> { cont ->
            cont.invokeOnCancellation {
                result = null
                state.value = State.NOT_INITIALIZED
            }
            function.invoke(object : Callback<String> {
                override fun onResult(result: Result<String>) {
                    // A callback that arrives after cancellation is ignored. The result is stored
                    // before the state changes, so an observer seeing NOT_INITIALIZED can read the
                    // failure.
                    if (cont.isActive) {
                        this@AsyncInitializer.result = result
                        state.value = if (result is Result.Success) {
                            State.INITIALIZED
                        } else {
                            State.NOT_INITIALIZED
                        }
                        if (cont.isActive) {
                            try { // the continuation may already have been resumed
                                cont.resume(Unit)
                            } catch (_: IllegalStateException) { }
                        }
                    }
                }
            })
        }
    }

    fun observerInit(scope: CoroutineScope, callback: Callback<String>) : Job {
        // A StateFlow gives every new collector its current value first, so a late observer gets
        // the present outcome at once.
        return state
            .onEach {
                when (it) {
                    State.INITIALIZED -> {
                        callback.onResult(Result.SUCCESS)
                    }
                    State.NOT_INITIALIZED -> {
                        // NOT_INITIALIZED with no stored failure, as at start or after
                        // unInitialize, reports nothing.
                        val error = error ?: return@onEach
                        callback.onResult(Result.Failure(error.withCauseMessage(null)))
                    }
                    else -> {}
                }
            }
            .launchIn(scope)
    }

    /**
     * Observers see NOT_INITIALIZED again, but with no stored result they report nothing.
     */
    fun unInitialize() {
        result = null
        state.value = State.NOT_INITIALIZED
    }
}
