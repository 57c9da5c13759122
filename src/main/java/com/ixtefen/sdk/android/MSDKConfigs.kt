/*
 * The game's settings for the SDK, made with its Builder and handed to MSDK.setConfigs.
 */
package com.ixtefen.sdk.android

/**
 * Fixed once built: every field is a val, and the private constructor is reached only through
 * Builder.build.
 */
class MSDKConfigs private constructor(
    val environment: MSDK.Environment,
    val enableDebug: Boolean,
    val hideSensitiveLog: Boolean,
    val customStorageNamePrefix: String?,
    val extraUserAgent: List<String>,
    val appKey: String,
) {
    class Builder {
        /**
         * These are the values a build gets for any setter not called: production environment,
         * debug off, sensitive log hidden, no storage prefix, no extra user agents and an empty
         * app key, which makes request signing fall back to MetaDataProvider.getAppKey.
         */
        private var environment = MSDK.Environment.PRODUCTION
        private var enableDebug = false
        private var hideSensitiveLog = true
        private var customStorageNamePrefix: String? = null
        private var extraUserAgent: List<String> = emptyList()
        private var appKey = ""

        /**
         * Each setter returns this same Builder through apply, so calls chain before build.
         */
        fun setEnvironment(environment: MSDK.Environment) = apply { this.environment = environment }
        fun setDebugEnable(enable: Boolean) = apply { enableDebug = enable }
        fun setHideSensitiveLog(hide: Boolean) = apply { hideSensitiveLog = hide }
        fun setCustomStorageNamePrefix(prefix: String?) = apply { customStorageNamePrefix = prefix }
        fun setExtraUserAgent(agents: List<String>) = apply { extraUserAgent = agents }
        fun setAppKey(appKey: String) = apply { this.appKey = appKey }

        fun build() = MSDKConfigs(environment, enableDebug, hideSensitiveLog, customStorageNamePrefix, extraUserAgent, appKey)
    }
}
