/*
 * Declares the Retrofit endpoints for listing login platforms, inspecting, revoking and refreshing
 * OAuth tokens, and wraps each one in a suspend helper that returns a Result. Each helper builds a
 * service on the OAuth host, calls one endpoint with the app id filled in from MetaDataProvider,
 * unwraps the response, and lets runCatchingError turn thrown errors into a Failure. The inspect
 * and refresh paths are also exposed through securityApis.
 */
package com.ixtefen.sdk.android.login.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.LoginPlatformResponse
import com.ixtefen.sdk.android.model.DataResponse
import com.ixtefen.sdk.android.model.transform
import com.ixtefen.sdk.android.utils.MetaDataProvider
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Every endpoint gives app_id a default, so the companion helpers pass only the token arguments.
 */
internal interface LoginApi {
    @GET("/api/v1/login/platforms")
    suspend fun getLoginPlatforms(
        @Query("app_id")
        appId: Int = MetaDataProvider.appIdInt,
    ): Response<DataResponse<LoginPlatformResponse>>

    @GET(INSPECT_TOKEN)
    suspend fun inspectToken(
        @Query("app_id")
        appId: Int = MetaDataProvider.appIdInt,
        @Query("token")
        token: String,
    ): Response<AuthTokenResponse>

    @GET("/oauth/logout")
    suspend fun logout(
        @Query("app_id")
        appId: Int = MetaDataProvider.appIdInt,
        @Query("access_token")
        accessToken: String,
        @Query("refresh_token")
        refreshToken: String,
    ): Response<Unit>

    @FormUrlEncoded
    @POST(REFRESH_TOKEN)
    suspend fun refreshToken(
        @Field("app_id")
        appId: Int = MetaDataProvider.appIdInt,
        @Field("refresh_token")
        refreshToken: String,
        @Field("grant_type")
        grantType: String = "refresh_token",
    ): Response<AuthTokenResponse>

    /**
     * The path constants are shared by the endpoint annotations and securityApis, so both always
     * name the same routes.
     */
    companion object {
        private const val INSPECT_TOKEN = "/oauth/token/inspect"
        private const val REFRESH_TOKEN = "/oauth/token/refresh"

        // Each helper call creates a new service proxy from the factory's OAuth Retrofit instance.
        private fun getRetrofit() = RetrofitFactory.getRetrofit(ApiHostType.OAUTH)
            .create(LoginApi::class.java)

        // transform() converts the DataResponse wrapper into a Result. On success only the
        // platforms list is kept, and a Failure is returned unchanged.
        suspend fun getAvailableLoginPlatforms(): Result<List<Int>> =
            when (val result = runCatchingError { getRetrofit().getLoginPlatforms().unwrap() }.transform()) {
                is Result.Success -> Result.Success(result.data.platforms)
                is Result.Failure -> result
            }

        suspend fun inspectToken(accessToken: String): Result<AuthTokenResponse> =
            runCatchingError { getRetrofit().inspectToken(token = accessToken).unwrap() }

        // The response body is discarded; a successful call maps to the shared success result
        suspend fun logout(accessToken: String, refreshToken: String): Result<String> =
            when (val result = runCatchingError {
                getRetrofit().logout(accessToken = accessToken, refreshToken = refreshToken)
                    .unwrap()
            }) {
                is Result.Success -> Result.SUCCESS
                is Result.Failure -> result
            }

        suspend fun refreshToken(refreshToken: String): Result<AuthTokenResponse> =
            runCatchingError { getRetrofit().refreshToken(refreshToken = refreshToken).unwrap() }

        // Lists the refresh path first, then the inspect path.
        fun securityApis(): List<String> = listOf(REFRESH_TOKEN, INSPECT_TOKEN)
    }
}
