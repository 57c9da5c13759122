/*
 * Sends guest-login requests to the OAuth host: one call grants a token for an existing guest uid
 * and password, the other registers a new guest. Both public calls go through requestWithDataDome.
 * That helper wraps the chosen Retrofit with DataDome handling, builds a GuestApi proxy on it and
 * runs the request on the IO dispatcher. Any failure comes back as a Result instead of being
 * thrown.
 */
package com.ixtefen.sdk.android.login.guest.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.datadome.DataDomeApiManager
import com.ixtefen.sdk.android.datadome.OnDataDomeListener
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.BodySignatureProvider
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.api.TokenErrorReason
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.DataResponse
import com.ixtefen.sdk.android.model.transform
import com.ixtefen.sdk.android.runCatchingError
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.POST

internal interface GuestApi {
    @POST("/api/v2/oauth/guest/token:grant")
    suspend fun grantGuestToken(@Body request: GuestGrantRequest): Response<DataResponse<AuthTokenResponse>>

    @POST("/api/v2/oauth/guest:register")
    suspend fun registerGuest(@Body request: GuestRegisterRequest): Response<DataResponse<GuestRegisterResponse>>

    companion object {
        // These are custom getters, so the factory is called on every access instead of the value
        // being stored once.
        private val generalRetrofit: Retrofit get() = RetrofitFactory.getRetrofit(ApiHostType.OAUTH)
        private val signatureRetrofit: Retrofit
            get() = RetrofitFactory.createSignatureRetrofit(
                type = ApiHostType.OAUTH,
                signatureProvider = BodySignatureProvider()
            )

        suspend fun grantGuestToken(
            uid: String,
            password: String
        ): Result<AuthTokenResponse> {
            // Only the uid is trimmed; the password is sent exactly as given. Errors are mapped
            // through TokenErrorReason.toError.
            return requestWithDataDome(generalRetrofit) {
                grantGuestToken(
                    GuestGrantRequest(
                        uid = uid.trim(),
                        password = password,
                    )
                ).unwrap()
            }.transform { TokenErrorReason.toError(it.error) }
        }

        suspend fun registerGuest(
            password: String,
        ): Result<GuestRegisterResponse> {
            // Registration uses the Retrofit built with a BodySignatureProvider, unlike the token
            // grant.
            return requestWithDataDome(signatureRetrofit) {
                registerGuest(
                    GuestRegisterRequest(
                        password = password,
                    )
                ).unwrap()
            }.transform()
        }

        // Runs block with a GuestApi receiver, so callers invoke the interface methods directly.
        // Failures are caught by runCatchingError and returned as the Result.
        suspend fun <R> requestWithDataDome(
            retrofit: Retrofit,
            block: suspend GuestApi.() -> R
        ): Result<R> {
            return runCatchingError {
                coroutineScope {
                    async(MSDKDispatchers.IO) {
                        // cancels the running request when the user cancels the DataDome captcha
                        val dataDome = object : OnDataDomeListener {
                            override fun onCancelled() {
                                // Cancels only this async job, with CommonError.USER_CANCELLED as
                                // the cause, so await fails and the request is abandoned.
                                this@async.cancel("DataDome captcha cancelled", CommonError.USER_CANCELLED)
                            }
                        }
                        val retrofit = DataDomeApiManager.buildDataDomeRetrofit(
                            retrofit,
                            dataDome
                        )
                        // A fresh proxy is created per call so that its listener is tied to this
                        // single request.
                        retrofit.create(GuestApi::class.java).block()
                    }.await()
                }
            }
        }
    }
}
