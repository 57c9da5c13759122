/*
 * Login errors, and how the account server's error reasons map to them. The server sends a reason as a
 * string, or as an object holding one; TokenErrorTypeAdapter reads both forms.
 */
package com.ixtefen.sdk.android.login.api

import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError

/**
 * Login failure codes 201 to 207. Each is one shared MSDKError instance, and callers attach the
 * detail of a failure through withCauseMessage.
 */
object LoginError {
    @JvmField val INVALID_TOKEN = MSDKError(201, "Invalid token")
    @JvmField val INVALID_LOGIN_STATUS = MSDKError(202, "Invalid login status")
    @JvmField val LOGIN_FAILED = MSDKError(203, "Login failed")
    @JvmField val ACCESS_TOKEN_INVALID_GRANT = MSDKError(204, "Access token invalid grant")
    @JvmField val ACCESS_TOKEN_EXCHANGE_FAILED = MSDKError(205, "Access token exchange failed")
    @JvmField val REFRESH_TOKEN_FAILED = MSDKError(206, "Refresh token failed")
    @JvmField val USER_BANNED = MSDKError(207, "User banned")
}

/**
 * The reason strings must equal the server's error values exactly, because toError compares them
 * with plain equality. For example, "access_denied" is reported as USER_BANNED (207).
 */
enum class TokenErrorReason(val reason: String, val error: MSDKError) {
    INVALID_GRANT("invalid_grant", LoginError.ACCESS_TOKEN_INVALID_GRANT),
    INVALID_TOKEN("invalid_token", LoginError.INVALID_TOKEN),
    REFRESH_TOKEN_EXPIRED("refresh_token_expired", LoginError.REFRESH_TOKEN_FAILED),
    ACCESS_DENIED("access_denied", LoginError.USER_BANNED),
    /**
     * This is the one reason that maps to a common error rather than to one of LoginError's codes.
     */
    INVALID_REQUEST("invalid_request", CommonError.INVALID_PARAMETERS);

    companion object {
        /** The error a reason maps to; an unknown or missing reason gives [fallback]. */
        @JvmStatic
        @JvmOverloads
        fun toError(reason: String?, fallback: MSDKError = CommonError.SERVER_ERROR): MSDKError =
            entries.firstOrNull { it.reason == reason }?.error ?: fallback
    }
}

/**
 * Writing emits the string unchanged. Reading flattens every shape the server may send into one
 * reason string, so HandleErrorResponse.error is always plain text.
 */
class TokenErrorTypeAdapter : TypeAdapter<String?>() {
    override fun write(out: JsonWriter, value: String?) {
        out.value(value)
    }

    /**
     * A JSON null is consumed and read as null. A string or number is read as text, so 5 becomes
     * "5". Anything else is parsed whole: an object gives its primitive "error" field, or else its
     * "reason" field. Otherwise the element's own JSON text is used, so {"error":{"code":1}} comes
     * back as that whole text.
     */
    override fun read(reader: JsonReader): String? = when (reader.peek()) {
        JsonToken.NULL -> null.also { reader.nextNull() }
        JsonToken.STRING, JsonToken.NUMBER -> reader.nextString()
        else -> JsonParser.parseReader(reader).let { element ->
            val obj = element.takeIf { it.isJsonObject }?.asJsonObject
            (obj?.get("error") ?: obj?.get("reason"))?.takeIf { it.isJsonPrimitive }?.asString ?: element.toString()
        }
    }
}
