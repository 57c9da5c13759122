/*
 * Logs the user out of LINE. The client is built once per handler from the application context and
 * channel id. unAuthorize runs the blocking logout on the IO dispatcher and returns whether it
 * succeeded.
 */
package com.ixtefen.sdk.android.login.line

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.linecorp.linesdk.api.LineApiClientBuilder
import kotlinx.coroutines.withContext

internal class LineUnAuthHandler : LoginUnAuthHandler {

    private val lineApiClient = LineApiClientBuilder(
        MSDK.application,
        MetaDataProvider.lineChannelId
    ).build()

    override suspend fun unAuthorize(): Boolean {
        return withContext(MSDKDispatchers.IO) {
            lineApiClient.logout().isSuccess
        }
    }
}
