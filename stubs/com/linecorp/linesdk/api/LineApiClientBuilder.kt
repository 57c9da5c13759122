/* Stand-in for the LINE SDK's API client (see com.linecorp.linesdk.LineApiResponseCode): logout has no session to end and succeeds. */
package com.linecorp.linesdk.api

import android.content.Context
import com.linecorp.linesdk.LineApiResponse
import com.linecorp.linesdk.LineApiResponseCode

class LineApiClientBuilder(private val context: Context, private val channelId: String) {
    fun build() = LineApiClient()
}

class LineApiClient {
    fun logout(): LineApiResponse<*> = LineApiResponse<Any>(LineApiResponseCode.SUCCESS, null)
}
