/*
 * Unwraps a Retrofit payment response: accepted result codes reach the transform, and other codes
 * become MSDK errors thrown with the code and error text.
 */
@file:JvmName("PaymentBaseResponseKt")

package com.ixtefen.sdk.android.payment.api.response

import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import retrofit2.Response

internal fun <T: PaymentBaseResponse, R> Response<T>.unwrapPaymentResponse(
    transform: (T) -> R
): R {
    return unwrap({ response ->
        // Result codes 0 and 3 are both accepted as success
        if (response.code == 0 || response.code == 3) {
            transform(response)
        } else {
            // For example, code 1005 throws INVALID_SIGNATURE with "code: 1005, error: …", and any
            // unlisted code, such as 2, falls back to SERVER_ERROR.
            val error: MSDKError = when (response.code) {
                1002 -> LoginError.INVALID_TOKEN
                1005 -> CommonError.INVALID_SIGNATURE
                1001 -> CommonError.INVALID_PARAMETERS
                1004 -> CommonError.NO_AUTH_TO_REQUEST
                else -> CommonError.SERVER_ERROR
            }
            throw error.withCauseMessage("code: ${response.code}, error: ${response.error}")
        }
    }, null)
}

/**
 * Identity transform, so the parsed body itself is returned once its code passes.
 */
internal fun <T: PaymentBaseResponse> Response<T>.unwrapPaymentResponse(): T {
    return unwrapPaymentResponse { it }
}
