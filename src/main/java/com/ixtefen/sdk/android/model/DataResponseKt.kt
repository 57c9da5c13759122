/*
 * Runs Retrofit calls on the IO dispatcher and turns their enveloped replies into a Result of the
 * bare payload.
 */
@file:JvmName("DataResponseKt")

package com.ixtefen.sdk.android.model

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.runCatchingError

import kotlinx.coroutines.withContext

import retrofit2.Response

internal suspend inline fun <R> apiRequest(
    noinline action: suspend () -> Response<DataResponse<R>>,
): Result<R> {
    val result = runCatchingError {
        withContext(MSDKDispatchers.IO) {
            action().unwrap()
        }
    }
    // The unwrapped envelope goes through transform with no custom error builder.
    return result.transform()
}

internal fun <T> Result<DataResponse<T>>.transform(
    block: ((DataResponse<T>) -> MSDKError)? = null,
): Result<T> {
    return when (this) {
        is Result.Success -> {
            // A success with null data still fails, with the error from block or SERVER_ERROR if
            // there is no block, and the reply's error string added as cause message.
            data.data?.let {
                Result.Success(it)
            } ?: Result.Failure(
                (block?.invoke(data) ?: CommonError.SERVER_ERROR).withCauseMessage(
                    data.error,
                ),
            )
        }

        is Result.Failure -> this
    }
}
