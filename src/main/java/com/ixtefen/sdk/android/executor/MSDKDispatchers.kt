/*
 * The SDK's thread pools: coroutine work off the main thread runs on IO, OkHttp's calls on default.
 */
package com.ixtefen.sdk.android.executor

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object MSDKDispatchers {
    val IO: CoroutineDispatcher = Dispatchers.IO
}

object MSDKThreadPools {
    val default: ExecutorService = Executors.newCachedThreadPool()
}
