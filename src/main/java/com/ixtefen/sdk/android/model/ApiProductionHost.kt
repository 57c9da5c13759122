/*
 * Builds API host names, optionally prefixed with the app id, and supplies a backup-host fallback
 * for failed requests.
 */
package com.ixtefen.sdk.android.model

import com.ixtefen.sdk.android.http.BackupHostProvider
import com.ixtefen.sdk.android.utils.MetaDataProvider

internal class ApiProductionHost(
    val host: String,
    val backupHost: String = "",
    val appIdPrefix: Boolean = true,
) {

    fun domain() = buildDomain(host)

    /**
     * Gives the prefixed backup domain only for URLs containing the primary host when a backup is
     * set, and null otherwise.
     */
    fun backupHostProvider() = BackupHostProvider { url ->
        if (url.contains(host) && backupHost.isNotEmpty()) {
            buildDomain(host = backupHost)
        } else {
            null
        }
    }

    private fun buildDomain(host: String): String {
        if (!appIdPrefix) return host
        val appId = MetaDataProvider.getAppId().takeIf { it.isNotEmpty() } ?: return host
        return "$appId.$host"
    }

}
