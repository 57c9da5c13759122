/*
 * Declares how a signature string is computed from an outgoing OkHttp request.
 */
package com.ixtefen.sdk.android.http

import okhttp3.Request

/**
 * Generate API Signature
 */
interface SignatureProvider {
    fun getSignature(request: Request): String
}
