/*
 * Builds derived MSDKError values that carry a new cause while keeping code and errorMessage, and
 * wraps them in Result.Failure. The asFailure overloads delegate to withCause or withCauseMessage,
 * and withCauseMessage also ends in withCause, so every new error is constructed in one place.
 */
package com.ixtefen.sdk.android.exts

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import com.ixtefen.sdk.android.model.MSDKError

/**
 * Adds a cause to an `MSDKError`.
 * Only `errorCause` is replaced in the new `MSDKError`.
 * All other properties are preserved.
 *
 * Usage example.
 * ```
 * val err = MSDKErrors.UnknownErr
 *
 * err.withCause(exception)
 * ```
 */
fun MSDKError.withCause(cause: Throwable?): MSDKError {
    // A null cause returns the same instance rather than a copy.
    return cause?.let { MSDKError(code, errorMessage, it) } ?: this
}

/**
 * Adds a cause to an `MSDKError` and wraps it as a failed `Result`.
 * Only `errorCause` is replaced in the new `MSDKError`.
 * All other properties are preserved.
 *
 * Usage example.
 * ```
 * val err = MSDKErrors.UnknownErr
 *
 * err.asFailure(exception)
 * ```
 */
@JacocoExcludeGenerated
fun MSDKError.asFailure(cause: Throwable?): Result.Failure {
    return Result.Failure(withCause(cause))
}

/**
 * Adds a cause message to an `MSDKError`.
 * The new cause's message joins the existing `errorCause.message` and [message].
 * All other properties are preserved.
 *
 * Usage example.
 * ```
 * val err = MSDKErrors.UnknownErr
 *
 * err.withCauseMessage(errMsg)
 * ```
 */
fun MSDKError.withCauseMessage(message: String?): MSDKError {
    // Null or empty parts are dropped before joining, e.g. "timeout" and "retry failed" give
    // "timeout, retry failed". If both are missing, the message is an empty string.
    val causeMessage = arrayOf(
        errorCause.message,
        message,
    ).filterNot { it.isNullOrEmpty() }
        .joinToString(", ")
    // The Throwable here is never null, so a new MSDKError is always built, and the old cause's
    // type and stack trace are not carried over.
    return withCause(Throwable(causeMessage))
}

/**
 * Adds a cause message to an `MSDKError` and wraps it as a failed `Result`.
 * The new cause's message joins the existing `errorCause.message` and [message].
 * All other properties are preserved.
 *
 * Usage example.
 * ```
 * val err = MSDKErrors.UnknownErr
 *
 * err.asFailure(errMsg)
 * ```
 */
@JacocoExcludeGenerated
fun MSDKError.asFailure(message: String?): Result.Failure {
    return Result.Failure(withCauseMessage(message))
}

/**
 * Wraps an `MSDKError` as a failed `Result`.
 *
 * Usage example.
 * ```
 * MSDKErrors.UnknownErr.asFailure()
 * ```
 */
@JacocoExcludeGenerated
fun MSDKError.asFailure(): Result.Failure {
    return Result.Failure(error = this)
}

/**
 * Same as [MSDKError.withCauseMessage], with the error as the first argument.
 */
@JvmName("withCauseMessageOf")
fun withCauseMessage(error: MSDKError, message: String?): MSDKError = error.withCauseMessage(message)
