/*
 * Backup hosts: each provider may name a backup for a host, the finder asks them in turn, and the
 * interceptor sends a request that could not reach its host to the backup host instead.
 */
package com.ixtefen.sdk.android.http

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

fun interface BackupHostProvider {
    fun getBackupHost(url: String): String?
}

class BackupHostFinder(private val providers: List<BackupHostProvider>) {
    fun getBackupHost(host: String): String? = providers.toList().firstNotNullOfOrNull { it.getBackupHost(host) }
}

class BackupHostInterceptor(private val finder: BackupHostFinder) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return try {
            chain.proceed(request)
        } catch (e: IOException) {
            val backupHost = finder.getBackupHost(request.url.host) ?: throw e
            chain.proceed(request.newBuilder().url(request.url.newBuilder().host(backupHost).build()).build())
        }
    }
}
