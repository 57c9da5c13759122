/*
 * Declares the Retrofit form POST that trades a LINE access token for an SDK auth token, along
 * with a companion helper for callers to use. The helper supplies the device id and leaves client
 * id, version, source and redirect URI to their defaults. It runs inside runCatchingError, so the
 * unwrapped response or any thrown error is returned as a Result rather than thrown.
 */
package com.ixtefen.sdk.android.login.line.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.deviceId.DeviceIdManager
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

internal interface LineLoginApi {

    @POST("/oauth/token/line/exchange")
    @FormUrlEncoded
    suspend fun exchangeLineToken(
        @Field("line_access_token")
        token: String,
        @Field("client_id")
        clientId: String = MetaDataProvider.getAppId(),
        @Field("create_grant")
        createGrant: Boolean,
        @Field("login_scenario")
        loginScenario: String,
        @Field("device_id")
        deviceId: String,
        @Field("version")
        version: String = "v2.1",
        @Field("source")
        source: Int = MetaDataProvider.getChannelSource(),
        @Field("redirect_uri")
        redirectUrl: String = LoginConstants.REDIRECT_URL
    ): Response<AuthTokenResponse>

    companion object {
        // Because this is a getter, every access asks RetrofitFactory for the OAUTH-host Retrofit
        // and creates a new proxy; this property holds no instance.
        private val retrofit
            get() = RetrofitFactory.getRetrofit(ApiHostType.OAUTH).create(LineLoginApi::class.java)

        suspend fun exchangeLineToken(
            userToken: String,
            grant: Boolean,
            scenario: String,
        ): Result<AuthTokenResponse> {
            return runCatchingError {
                // userToken fills token by position; the rest must be named because clientId in
                // between keeps its default.
                val response =
                    retrofit.exchangeLineToken(
                        userToken,
                        createGrant = grant,
                        loginScenario = scenario,
                        deviceId = DeviceIdManager.getDeviceId(),
                    )
                response.unwrap()
            }
        }
    }

}
