/*
 * Where the SDK's API servers are. The base URL is a setting: the system property msdk.api.url
 * (for example http://127.0.0.1:8080), else the manifest meta-data of the same name. An optional
 * backup host (msdk.api.backupHost) is tried when the main one cannot be reached.
 */
package com.ixtefen.sdk.android.http

import com.ixtefen.sdk.android.model.ApiProductionHost
import com.ixtefen.sdk.android.utils.PackageManagerUtils
import okhttp3.HttpUrl.Companion.toHttpUrl

enum class ApiHostType { OAUTH, COMMON }

object ApiHostManager {
    const val SETTING_URL = "msdk.api.url"
    const val SETTING_BACKUP_HOST = "msdk.api.backupHost"

    class ApiHost internal constructor(private val url: String, private val host: ApiProductionHost) {
        fun baseUrl(): String = url.toHttpUrl().newBuilder().host(host.domain()).build().toString()
    }

    private val registered = mutableSetOf<String>()

    private fun setting(name: String): String =
        System.getProperty(name) ?: PackageManagerUtils.metaDataBundle.getString(name).orEmpty()

    /** The host of [type]; every type is served from the configured URL. */
    @Synchronized
    fun getHost(type: ApiHostType): ApiHost {
        val url = setting(SETTING_URL).ifEmpty { throw IllegalStateException("$SETTING_URL is not set") }
        val host = ApiProductionHost(url.toHttpUrl().host, setting(SETTING_BACKUP_HOST), appIdPrefix = false)
        // The backup host joins the HTTP stack once per main host
        if (registered.add(host.host + "|" + host.backupHost)) HttpClientManager.addBackupHostProvider(host.backupHostProvider())
        return ApiHost(url, host)
    }
}
