/*
 * Declares the Retrofit call that trades a Google access token for an SDK auth token on the OAuth
 * host. The companion wrapper fills in the device id and the app credentials, so callers pass only
 * the token, the grant flag and the scenario, and it returns a Result instead of a raw response.
 */
package com.ixtefen.sdk.android.login.google.api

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

internal interface GoogleLoginApi {

    /**
     * Kotlin evaluates the default arguments on every call, so the app id, key and channel source
     * are read fresh each time.
     */
    @FormUrlEncoded
    @POST("/oauth/token/google/exchange")
    suspend fun exchangeGoogleToken(
        @Field("google_access_token") userToken: String,
        @Field("source") source: Int = MetaDataProvider.getChannelSource(),
        @Field("client_id") clientId: String = MetaDataProvider.getAppId(),
        @Field("client_secret") clientSecret: String = MetaDataProvider.getAppKey(),
        @Field("create_grant") createGrant: Boolean,
        @Field("login_scenario") loginScenario: String,
        @Field("device_id") deviceId: String,
        @Field("redirect_uri") redirectUri: String = LoginConstants.REDIRECT_URL
    ): Response<AuthTokenResponse>

    companion object {
        // A new service proxy is created on every call.
        fun getRetrofit(): GoogleLoginApi = RetrofitFactory.getRetrofit(ApiHostType.OAUTH).create(GoogleLoginApi::class.java)
        // unwrap turns the HTTP response into the returned value, and runCatchingError delivers
        // both that value and any failure as a Result.
        suspend fun exchangeGoogleToken(userToken: String, grant: Boolean, scenario: String): Result<AuthTokenResponse> = runCatchingError {
            getRetrofit().exchangeGoogleToken(
                userToken = userToken,
                createGrant = grant,
                loginScenario = scenario,
                deviceId = DeviceIdManager.getDeviceId()
            ).unwrap()
        }
    }
}
