/*
 * Log entry whose message is masked when read if MSDK configs ask to hide sensitive logs, while
 * the raw text stays private.
 */
package com.ixtefen.sdk.android.model

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated

data class LogMessage(
    private val rawMessage: String,
    val severity: Severity = Severity.INFO,
    val lineNumber: Int = -1,
    val sourceId: String = "",
) {
    val message: String
        get() = if (MSDK.configs.hideSensitiveLog) {
            rawMessage
                .replace(KV_TOKEN_REGEX, "$1=******")
                .replace(HEX64_REGEX, "******")
        } else {
            rawMessage
        }

    companion object {
        private val KV_TOKEN_REGEX =
            Regex("""(?i)(token|client_secret|app_key|access_token|code|token_session)=(?:"[^"]*"|'[^']*'|[^\s&"',.)\]}]+)(?=\s|&|[,.)\]}'"]|$)""")
        private val HEX64_REGEX =
            Regex("(?<![0-9a-fA-F])[0-9a-fA-F]{64}(?![0-9a-fA-F])")
    }

    @JacocoExcludeGenerated
    enum class Severity(val value: String) {
        INFO("INFO"),
        DEBUG("DEBUG"),
        ERROR("ERROR"),
        WARNING("WARNING"),
    }
}
