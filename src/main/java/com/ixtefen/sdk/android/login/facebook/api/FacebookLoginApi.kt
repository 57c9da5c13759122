/*
 * Declares the Retrofit endpoint that exchanges a Facebook access token for an OAuth token, plus a
 * companion wrapper that supplies the per-call values. Fixed app fields come from parameter
 * defaults read from LoginConstants and MetaDataProvider. The wrapper fills in the token,
 * scenario, grant flag and device id and hands back a Result.
 */
package com.ixtefen.sdk.android.login.facebook.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.deviceId.DeviceIdManager
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.utils.MetaDataProvider
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

internal interface FacebookLoginApi {

    @FormUrlEncoded
    @POST("/oauth/token/facebook/exchange")
    suspend fun exchangeFacebookToken(
        @Field("facebook_access_token")
        userToken: String,
        @Field("redirect_uri")
        redirectUri: String = LoginConstants.REDIRECT_URL,
        @Field("source")
        source: Int = MetaDataProvider.channelSource,
        @Field("client_id")
        client_id: String = MetaDataProvider.appId,
        @Field("client_secret")
        client_secret: String = MetaDataProvider.appKey,
        @Field("create_grant")
        grant: Boolean,
        @Field("login_scenario")
        loginScenario: String,
        @Field("device_id")
        deviceId: String
    ): Response<AuthTokenResponse>


    companion object {
        // This getter runs on every access, so each request calls getRetrofit for the OAUTH host
        // and creates a new proxy.
        val retrofit: FacebookLoginApi
            get() = RetrofitFactory
                .getRetrofit(ApiHostType.OAUTH)
                .create(FacebookLoginApi::class.java)


        // runCatchingError wraps the request and unwrap, so the caller only needs to branch on
        // Success or Failure.
        suspend fun exchangeFacebookToken(
            userToken: String,
            grant: Boolean,
            scenario: String
        ): Result<AuthTokenResponse> = runCatchingError {
            // Named arguments leave redirectUri, source, client_id and client_secret to their
            // defaults, and the device id is looked up on each call.
            retrofit
                .exchangeFacebookToken(
                    userToken = userToken,
                    loginScenario = scenario,
                    grant = grant,
                    deviceId = DeviceIdManager.getDeviceId()
                )
                .unwrap()
        }
    }
}
