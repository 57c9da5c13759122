/*
 * Wraps code that may throw into the SDK's Result type and adds chaining helpers over it. Both
 * runCatching variants send any Throwable through toResult, so a failure always carries an
 * MSDKError and callers never receive a raw exception. The other extensions branch on Success or
 * Failure: map and flatMap transform only success data and pass failures on untouched, the on and
 * flat helpers run side effects and return the same result for chaining, and fold turns either
 * case into one value.
 */
package com.ixtefen.sdk.android

import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import com.ixtefen.sdk.android.exts.withCause
import com.ixtefen.sdk.android.log.ExceptionReporter
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import java.util.concurrent.CancellationException
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.InvocationKind
import kotlin.contracts.contract

/**
 * Same with kotlin.runCatching, only difference is this function
 * returns the result in [Result.Success] or [Result.Failure].
 */
@JacocoExcludeGenerated
internal suspend fun <R> runCatchingError(
    isLogEnabled: Boolean = false,
    block: suspend () -> R
): Result<R> {
    // Catching Throwable also catches CancellationException, so a cancelled block ends here as a
    // Failure instead of propagating the cancellation.
    return try {
        Result.Success(block())
    } catch (ex: Throwable) {
        ex.toResult(isLogEnabled)
    }
}

/**
 * Same with kotlin.runCatching, only difference is this function
 * returns the result in [Result.Success] or [Result.Failure].
 */
@JacocoExcludeGenerated
internal fun <R> runCatchingErrorBlocking(
    isLogEnabled: Boolean = false,
    block: () -> R
): Result<R> {
    return try {
        Result.Success(block())
    } catch (ex: Throwable) {
        ex.toResult(isLogEnabled)
    }
}

/**
 * Logging happens before the mapping and only when isLogEnabled; a non-SDK throwable is kept as
 * the cause of UNKNOWN_ERROR, so the original exception stays reachable.
 */
@JacocoExcludeGenerated
private fun Throwable.toResult(isLogEnabled: Boolean): Result.Failure {
    if (isLogEnabled) ExceptionReporter.e(this)

    return when {
        this is MSDKError -> Result.Failure(this)
        // A cancellation caused by an MSDKError is reported as that error
        this is CancellationException && cause is MSDKError -> Result.Failure(cause as MSDKError)
        else -> CommonError.UNKNOWN_ERROR.withCause(this).let { Result.Failure(it) }
    }
}

/**
 * Monadic type [Result] operations.
 * * Examples:
 * ```
 * val result = Result.Success("Hello")
 * val mapResult : Result<Int> = result.map { it.length }
 * mapResult.flatMap { if (it > 2) Result.Success("Hi") else Result.Failure(exception) }
 * ```
 */

/**
 * Applies the given transform function to the result if it is a [Result.Success].
 * Returns a new [Result] with the transformed value.
 * If the result is a [Result.Failure], it will be returned as a [Result.Failure].
 */
@JacocoExcludeGenerated
inline fun <R, T> Result<T>.map(transform: (T) -> R): Result<R> {
    // Example: Success("Hello") mapped with length gives Success(5); a Failure is returned as the
    // same object and transform never runs.
    return when (this) {
        is Result.Success -> Result.Success(transform(this.data))
        is Result.Failure -> this
    }
}

/**
 * Applies the given transform function to the result if it is a [Result.Success].
 * Returns the [Result] produced by the transform function.
 * If the result is a [Result.Failure], it will be returned as a [Result.Failure].
 */
@JacocoExcludeGenerated
inline fun <R, T> Result<T>.flatMap(transform: (T) -> Result<R>): Result<R> {
    // Unlike map, the transform picks the outcome, so a Success can turn into a Failure, as in the
    // header example where lengths of 2 or less fail.
    return when (this) {
        is Result.Success -> transform(this.data)
        is Result.Failure -> this
    }
}

/**
 * Applies the given transform function to the list of results if no failure is present.
 * Otherwise, returns the first [Result.Failure].
 * Returns the result of the transform function.
 */
@JacocoExcludeGenerated
inline fun <T, R> Collection<Result<T>>.flatMapResults(transform: (Collection<Result<T>>) -> Result<R>): Result<R> {
    // Example: [Success(1), Failure(a), Failure(b)] returns Failure(a) without calling transform;
    // an empty collection has no failure, so transform receives it.
    return if(firstFailureOrNull() != null) {
        firstFailureOrNull()!!
    } else {
        transform(this)
    }
}

/**
 * Executes the given action if the result is a [Result.Success].
 * Returns the result itself.
 */
@JacocoExcludeGenerated
inline fun <T> Result<T>.flatSuccess(onSuccess: (T) -> Unit): Result<T> {
    // Unlike onSuccess, the action gets the unwrapped data, not the Success wrapper.
    if(this is Result.Success) {
        onSuccess(this.data)
    }
    return this
}

/**
 * Executes the given action if the result is a [Result.Failure].
 * Returns the result itself.
 */
@JacocoExcludeGenerated
inline fun <T> Result<T>.flatFailure(onFailure: (MSDKError) -> Unit): Result<T> {
    // The action gets the MSDKError itself, whereas onFailure gets the whole Failure.
    if(this is Result.Failure) {
        onFailure(error)
    }
    return this
}

@JacocoExcludeGenerated
fun <T> Result<T>.unwrapOr(default: () -> T): T{
    // A Failure falls back to default(), and so does a Success whose data is null, because the
    // elvis operator also sees that null.
    return (this as? Result.Success)?.data ?: default()
}

/**
 * Returns: The first failure in the list of results, or null if no failures are found.
 */
@JacocoExcludeGenerated
fun Collection<Result<*>>.firstFailureOrNull(): Result.Failure? {
    return this.firstOrNull { it is Result.Failure } as? Result.Failure
}

/**
 * Executes the given action if the result is a [Result.Success].
 * Returns the result itself.
 */
@JacocoExcludeGenerated
inline fun <T> Result<T>.onSuccess(onSuccess: (Result.Success<T>) -> Unit): Result<T> {
    if (this is Result.Success) {
        onSuccess(this)
    }
    return this
}

/**
 * Executes the given action if the result is a [Result.Failure].
 * Returns the result itself.
 */
@JacocoExcludeGenerated
inline fun <T> Result<T>.onFailure(onFailure: (Result.Failure) -> Unit): Result<T> {
    if (this is Result.Failure) {
        onFailure(this)
    }
    return this
}

@JacocoExcludeGenerated
@OptIn(ExperimentalContracts::class)
public inline fun <R, T> Result<T>.fold(
    onSuccess: (value: T) -> R,
    onFailure: (error: Result.Failure) -> R
): R {
    // Exactly one lambda runs for any result, picked by the when below.
    contract {
        callsInPlace(onSuccess, InvocationKind.AT_MOST_ONCE)
        callsInPlace(onFailure, InvocationKind.AT_MOST_ONCE)
    }
    return when (val exception = this) {
        is Result.Success -> onSuccess(exception.data)
        is Result.Failure -> onFailure(exception)
    }
}
