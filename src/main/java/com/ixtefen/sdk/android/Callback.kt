/*
 * Receives the Result of an asynchronous SDK call. Java implements it as onResult(Result<T>).
 */
package com.ixtefen.sdk.android

fun interface Callback<in T> {
    fun onResult(result: @JvmSuppressWildcards Result<T>)
}
