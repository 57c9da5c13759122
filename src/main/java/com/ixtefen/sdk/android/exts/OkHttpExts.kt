/*
 * Extension helpers for OkHttp requests and responses and for Retrofit responses. They read bodies
 * without consuming them, pull parameters from a form-style body or the URL query, build headers
 * and bodies, and turn Retrofit responses into values or thrown MSDKError.
 * parametersToSortedString builds on parameters, which relies on bodyToString for methods that
 * carry a body. The unwrap overloads all funnel into the three-argument form, which uses
 * isRateLimiting to pick the error.
 */
package com.ixtefen.sdk.android.exts

import android.net.Uri
import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import java.io.InputStreamReader
import java.util.Locale
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.internal.http.HttpMethod
import okio.Buffer

/**
 * Transfer response body to a reader.
 */
@JacocoExcludeGenerated
fun Response?.bodyToReader(): InputStreamReader? = this?.body?.run {
    // Uses the charset from Content-Type and falls back to UTF-8 when the header or its charset
    // parameter is absent.
    val charset = this.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
    // peek() reads ahead through a buffered view without consuming the source, so the body can
    // still be read normally afterwards.
    InputStreamReader(this.source().peek().inputStream(), charset)
}

/**
 * Transfer request body to string.
 */
fun Request?.bodyToString(): String = when {
    this == null -> ""
    // Methods that never carry a body, such as GET, are not serialized.
    !HttpMethod.permitsRequestBody(this.method) -> ""
    this.body == null -> ""
    else -> runCatching {
        // Writes the body into an in-memory buffer; any exception thrown while writing yields an
        // empty string through getOrDefault.
        Buffer().use { buffer ->
            this.body?.writeTo(buffer)
            buffer.readUtf8()
        }
    }.getOrDefault("")
}

/**
 * Compares only type and subtype, case-insensitively, so "Application/JSON; charset=utf-8" counts
 * as JSON and parameters are ignored.
 */
fun MediaType?.isJson(): Boolean {
    if (this == null) return false
    return runCatching {
        val json = "application/json".toMediaType()
        json.type.lowercase(Locale.ROOT) == this.type.lowercase(Locale.ROOT) &&
                json.subtype.lowercase(Locale.ROOT) == this.subtype.lowercase(Locale.ROOT)
    }.getOrDefault(false)
}

fun <T> retrofit2.Response<T>.isRateLimiting(): Boolean = code() == 503 || code() == 429

/**
 * For methods with a body, the body is parsed as form text, and otherwise the URL query is used.
 * For example, body "a=1&b=x%20y&c" gives {a=1, b="x y"}, because pairs without '=' are dropped
 * and a repeated key keeps its last value.
 */
fun Request?.parameters(urlInvertible: Boolean = true): Map<String, String> = when {
    this == null -> mapOf()
    HttpMethod.permitsRequestBody(this.method) -> bodyToString().run {
        if (this.isEmpty()) mapOf()
        else {
            val result = mutableMapOf<String, String>()
            this.split("&").forEach {
                val kv = it.split("=", limit = 2)
                if (kv.size > 1)
                    result[kv[0]] = if (urlInvertible) Uri.decode(kv[1]) else kv[1]
            }
            return@run result
        }
    }
    else -> {
        // Query values come back decoded, and for a repeated name only its first value is kept.
        this.url.queryParameterNames.associateWith {
            this.url.queryParameter(it) ?: ""
        }
    }
}

/**
 * Sorting by key makes the output stable: {b=2, a=1} becomes "a=1&b=2". Values are not re-encoded.
 */
fun Request?.parametersToSortedString(urlInvertible: Boolean = true) =
    this.parameters(urlInvertible).toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }

/**
 * Each character outside printable ASCII becomes '?', so "café" becomes "caf?". The header
 * replaces any earlier one of the same name.
 */
fun Request.Builder.safeHeader(name: String, value: String): Request.Builder =
    this.header(name, value.replace("[^\\x20-\\x7E]".toRegex(), "?"))

fun <T> Iterable<T>.toParametersString(transform: (T)-> Pair<String, String>) =
    this.joinToString("&") { transform(it).let { (k, v) -> "$k=$v" } }

fun String.toRequestBody(): RequestBody = this.toRequestBody("text/plain".toMediaTypeOrNull())

@JacocoExcludeGenerated
@Throws(MSDKError::class)
fun <T> retrofit2.Response<T>.unwrap(): T = unwrap({ it }, null)

@JacocoExcludeGenerated
@Throws(MSDKError::class)
fun <T, R> retrofit2.Response<T>.unwrap(transform: (T) -> R): R {
    return unwrap(transform, null)
}

/**
 * On success the order is: transformed body, then defaultGenerator, then SERVER_ERROR. A transform
 * that returns null also falls through to the default.
 */
@Throws(MSDKError::class)
fun <T, R> retrofit2.Response<T>.unwrap(transform: (T) -> R, defaultGenerator: (() -> R)?): R {
    return if (this.isSuccessful) {
        val body = this.body()
        body?.let(transform) ?: defaultGenerator?.invoke() ?: throw withCauseMessage(CommonError.SERVER_ERROR, "Response body is null")
    } else {
        val errCode = this.code()
        val errMessage = this.message()
        // Codes 429 and 503 map to REQUEST_EXCEEDS_LIMIT. Every other non-2xx code maps to
        // SERVER_ERROR with the status message.
        if (this.isRateLimiting())
            throw withCauseMessage(CommonError.REQUEST_EXCEEDS_LIMIT, "HTTP code:${errCode}")
        throw withCauseMessage(CommonError.SERVER_ERROR, "HTTP code:${errCode}, message:$errMessage")
    }
}
