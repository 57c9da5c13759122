/*
 * Signs requests: the signature is the HMAC-SHA256 (hex) of the request's form parameters
 * (sorted by name) or of its body, keyed with the app key, sent as "Authorization: Signature ...".
 */
package com.ixtefen.sdk.android.http

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.bodyToString
import com.ixtefen.sdk.android.exts.parametersToSortedString
import com.ixtefen.sdk.android.utils.MetaDataProvider
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class AuthorizationInterceptor(private val signatureProvider: SignatureProvider) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return chain.proceed(
            request.newBuilder().header("Authorization", "Signature ${signatureProvider.getSignature(request)}").build()
        )
    }
}

private fun hmacSha256(content: String): String {
    val key = MSDK.configs.appKey.ifEmpty { MetaDataProvider.getAppKey() }
        .ifEmpty { throw java.io.IOException("No app key to sign the request with") }
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
    return mac.doFinal(content.toByteArray()).joinToString("") { "%02x".format(it) }
}

/** Signs the form or query parameters, sorted by name. */
class FormUrlEncodedSignatureProvider : SignatureProvider {
    override fun getSignature(request: Request): String = hmacSha256(request.parametersToSortedString())
}

/** Signs the request body as sent. */
class BodySignatureProvider : SignatureProvider {
    override fun getSignature(request: Request): String = hmacSha256(request.bodyToString())
}
