/*
 * The SDK's outcome type: a Success carrying data or a Failure carrying an MSDKError. Java callers
 * read it through isSuccess(), unwrap() and getErrorInfo().
 */
package com.ixtefen.sdk.android

import com.ixtefen.sdk.android.model.MSDKError

sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()

    data class Failure(val error: MSDKError) : Result<Nothing>()

    val isSuccess: Boolean
        get() = this is Success

    /** The error of a Failure, null for a Success. */
    fun getErrorInfo(): MSDKError? = (this as? Failure)?.error

    /** The data of a Success, null for a Failure. */
    fun unwrap(): T? = (this as? Success)?.data

    companion object {
        @JvmField
        val SUCCESS: Success<String> = Success("")
    }
}
