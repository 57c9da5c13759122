/*
 * Receives the Result of an asynchronous SDK call.
 */
package com.ixtefen.sdk.android

fun interface Callback<in T> {
    fun onResult(result: Result<T>)
}
