/*
 * Error with a numeric code and message, where equality and hashing use only the code and ignore
 * messages and causes.
 */
package com.ixtefen.sdk.android.model

import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated

data class MSDKError(
    val code: Int,
    internal val errorMessage: String,
    internal val errorCause: Throwable = Throwable(""),
) : Exception(
    errorMessage,
    errorCause.ensureMessageIsNotNull(),
) {
    override val cause: Throwable
        get() = errorCause

    /**
     * Falls back to the cause's localized message, then to empty, when errorMessage is empty.
     */
    override val message: String
        get() = errorMessage.ifEmpty { errorCause.localizedMessage ?: "" }

    @JacocoExcludeGenerated
    override fun getLocalizedMessage(): String =
        "[$code] $errorMessage, ${errorCause.localizedMessage}"

    override fun equals(other: Any?): Boolean {
        if (other !is MSDKError) return false
        return code == other.code
    }

    override fun hashCode(): Int {
        return code.hashCode()
    }
}
