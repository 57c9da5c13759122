/*
 * Exchanges an OAuth authorization code for an auth token through a form-encoded POST to the OAuth
 * host. The companion builds a Retrofit proxy of this interface and passes only the code and the
 * device id. The grant type, redirect URI, channel source and app credentials all come from
 * parameter defaults. The response is unwrapped inside runCatchingError, so the caller gets back a
 * Result.
 */
package com.ixtefen.sdk.android.login.web.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.ixtefen.sdk.android.deviceId.DeviceIdManager
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.runCatchingError
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.Response

// OAuth2 token exchange API.
internal interface LoginWebApi {

    companion object {
        /**
         * A new proxy is created from the OAuth-host Retrofit instance on every call, and nothing
         * here caches it.
         */
        fun getRetrofit(): LoginWebApi {
            return RetrofitFactory.getRetrofit(ApiHostType.OAUTH).create(LoginWebApi::class.java)
        }

        // Exchanges an authorization code for a token, sending this device's id with it.
        suspend fun exchangeTokenByCode(code: String): Result<AuthTokenResponse> {
            // The request and unwrap both run inside runCatchingError, which produces the Result
            // that this method returns.
            return runCatchingError {
                getRetrofit().exchangeTokenByCode(
                    code = code,
                    deviceId = DeviceIdManager.getDeviceId(),
                ).unwrap()
            }
        }
    }

    // App-backend OAuth2 token exchange — `/oauth/token/exchange` endpoint.
    @POST("/oauth/token/exchange")
    @FormUrlEncoded
    suspend fun exchangeTokenByCode(
        @Field("grant_type") grantType: String = "authorization_code",
        @Field("code") code: String,
        @Field("device_id") deviceId: String,
        @Field("redirect_uri") redirectUri: String = LoginConstants.REDIRECT_URL,
        @Field("source") source: Int = MetaDataProvider.getChannelSource(),
        @Field("client_id") clientId: String = MetaDataProvider.getAppId(),
        @Field("client_secret") clientSecret: String = MetaDataProvider.getAppKey(),
    ): Response<AuthTokenResponse>
}
