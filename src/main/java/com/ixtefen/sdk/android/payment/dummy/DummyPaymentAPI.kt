/*
 * Sends a test-channel purchase commit to the backend and returns the outcome as a Result. The
 * companion's commit takes a login token and purchase parameters and maps them onto the
 * interface's commit request. It runs that request on the IO dispatcher and unwraps the Retrofit
 * response into a CommitPaymentResponse. Fields the caller does not supply, such as client type,
 * app id, bundle id and receipt, come from the defaults on the interface method.
 */
package com.ixtefen.sdk.android.payment.dummy

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.api.response.CommitPaymentResponse
import com.ixtefen.sdk.android.payment.api.response.unwrapPaymentResponse
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Api class for a dummy payment channel for testing.
 */
internal interface DummyPaymentAPI {

    companion object {

        /**
         * This property has no backing field, so every access asks RetrofitFactory for the
         * COMMON-host signature Retrofit and creates a new service proxy from this interface.
         */
        @JacocoExcludeGenerated
        private val api: DummyPaymentAPI
            get() = RetrofitFactory.getSignatureRetrofit(ApiHostType.COMMON)
                .create(DummyPaymentAPI::class.java)

        /**
         * Commit a successful in-app purchase via the dummy channel for testing
         */
        suspend fun commit(
            token: AuthToken,
            params: PurchaseRequestParams,
        ): Result<CommitPaymentResponse> {
            return runCatchingError {
                // The request runs on MSDKDispatchers.IO rather than on the caller's dispatcher,
                // and the response is unwrapped inside the same block.
                withContext(MSDKDispatchers.IO) {
                    // A null openId is sent as an empty string, and the numeric role and server
                    // ids are sent as text. transactionId must be passed by name because the
                    // defaulted parameters before it are skipped, and it always carries the fixed
                    // value shown.
                    api.commit(
                        token.accessToken,
                        token.openId ?: "",
                        token.loginPlatform,
                        params.roleId.toString(),
                        params.serverId.toString(),
                        params.itemId,
                        params.region,
                        transactionId = "999999",
                    ).unwrapPaymentResponse()
                }
            }
        }
    }

    /**
     * Commit a successful in-app purchase via the dummy channel for testing
     */
    @FormUrlEncoded
    @POST("/api/msdk/v2/pay/test-channel/commit")
    suspend fun commit(
        @Field("access_token")
        accessToken: String,
        @Field("open_id")
        openId: String,
        @Field("platform")
        platform: Int,
        @Field("app_role_id")
        appRoleId: String,
        @Field("app_server_id")
        appServerId: String,
        @Field("item_id")
        itemId: String,
        @Field("user_region")
        userRegion: String,
        @Field("client_type")
        clientType: Int = 2,
        @Field("app_id")
        appId: String = MetaDataProvider.appId,
        @Field("bundle_id")
        bundleId: String = MSDK.application.packageName,
        @Field("receipt")
        receipt: String = "dummyChannel",
        @Field("transaction_id")
        transactionId: String,
    ): Response<CommitPaymentResponse>
}
