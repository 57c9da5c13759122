/*
 * The account server's binding endpoints: the platforms bound to the signed-in account (and those still
 * free), and the swap of a guest's session for the platform account it was bound to.
 */
package com.ixtefen.sdk.android.bind.api

import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.bind.model.BoundedAccount
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.HandleErrorResponse
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * A Retrofit service for the OAuth host. Outside code uses the companion's wrappers, which run
 * each call through runCatchingError and unwrap the Response into a Result.
 */
internal interface BindApi {
    /**
     * The app id defaults to MetaDataProvider.appIdInt, so callers give only the access token.
     */
    @GET("/oauth/user/bind/info")
    suspend fun getPlatformBindingInfo(
        @Query("app_id") appId: Int = MetaDataProvider.appIdInt,
        @Query("access_token") accessToken: String,
    ): Response<BindingInfoResponse>

    /**
     * Both access tokens, the bound platform's and the guest's, go in one form-encoded POST, and
     * the reply is parsed as a new auth token response.
     */
    @FormUrlEncoded
    @POST("/oauth/guest/token/swap")
    suspend fun exchangeGuestToken(
        @Field("client_id") clientId: String = MetaDataProvider.getAppId(),
        @Field("binding_access_token") bindingAccessToken: String,
        @Field("guest_access_token") guestAccessToken: String,
    ): Response<AuthTokenResponse>

    /**
     * Gson fills these fields by the serialized names; with the no-arg constructor the
     * initializers run, so an absent key leaves the list empty.
     */
    class BindingInfoResponse : HandleErrorResponse() {
        @SerializedName("bounded_accounts")
        var boundedAccounts: List<BoundedAccount> = emptyList()

        @SerializedName("available_platforms")
        var availablePlatforms: List<Int> = emptyList()
    }

    companion object {
        /**
         * This is a getter, not a stored value: each access asks RetrofitFactory for the OAuth
         * Retrofit and creates a new service proxy from it.
         */
        private val retrofit get() = RetrofitFactory.getRetrofit(ApiHostType.OAUTH).create(BindApi::class.java)

        /**
         * The token is passed by name, so the app id keeps its default.
         */
        suspend fun getPlatformBindingInfo(accessToken: String): Result<BindingInfoResponse> =
            runCatchingError { retrofit.getPlatformBindingInfo(accessToken = accessToken).unwrap() }

        suspend fun exchangeGuestToken(bindingToken: AuthToken, guestToken: AuthToken): Result<AuthTokenResponse> =
            runCatchingError {
                // Only the accessToken strings of the two AuthTokens are sent; the client id takes
                // its default.
                retrofit.exchangeGuestToken(
                    bindingAccessToken = bindingToken.accessToken,
                    guestAccessToken = guestToken.accessToken,
                ).unwrap()
            }
    }
}
