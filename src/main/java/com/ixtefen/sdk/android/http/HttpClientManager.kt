/*
 * Builds the SDK's OkHttp clients from one lazily created base client, and swaps an unreachable
 * host for a backup one. Registration methods fill shared collections of cookie storages, backup
 * host providers, global interceptors and logging filters, and defaultConfigs wires these into
 * each client's interceptor chain. The default client is built once, on first use. Global
 * interceptors added after that only reach clients that buildClient makes with extra interceptors.
 */
package com.ixtefen.sdk.android.http

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.executor.MSDKThreadPools
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.runCatchingError
import kotlinx.coroutines.withContext
import okhttp3.Cache
import okhttp3.Dispatcher
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.io.File
import java.util.concurrent.TimeUnit

object HttpClientManager {

    /**
     * The collection of backup host providers, used for [backupHostFinder]
     */
    private val backupHostProviders: MutableList<BackupHostProvider> = mutableListOf()

    /**
     * Finder for backup host
     */
    internal val backupHostFinder = BackupHostFinder(backupHostProviders)

    /**
     * The collection of [CookieStorage],used for addCookieStorage
     */
    private val cookieStorages: MutableList<CookieStorage> = mutableListOf()

    /**
     * The collection of [Interceptor]
     */
    private val globalInterceptors: MutableSet<Interceptor> = mutableSetOf()

    /**
     * Used for the API request with no need to output the log
     */
    private val filterLoggingApis: MutableSet<String> = mutableSetOf()

    /**
     * Its dispatcher uses MSDKThreadPools.default, and it caches responses in a 10L * 1024 * 1024
     * = 10,485,760-byte store in the app cache dir. Because it is lazy, MSDK.application must be
     * set before any client is first requested.
     */
    private val basicClient: OkHttpClient by lazy(fun(): OkHttpClient {
        return OkHttpClient.Builder()
            .dispatcher(Dispatcher(MSDKThreadPools.default))
            .cache(
                Cache(
                    File(
                        MSDK.application.cacheDir, "msdk_http_cache"
                    ), 10L * 1024 * 1024
                )
            )
            .build()
    })

    /**
     * Derived from basicClient's builder, so it shares the same dispatcher and cache.
     */
    private val defaultClient: OkHttpClient by lazy(fun(): OkHttpClient {
        return defaultConfigs(basicClient.newBuilder()).build()
    })

    @JacocoExcludeGenerated
    internal fun buildClient(
        vararg interceptors: Interceptor
    ): OkHttpClient {
        // With no extra interceptors the single defaultClient is reused; otherwise a new client is
        // built from it.
        return if (interceptors.isEmpty()) {
            defaultClient
        } else {
            defaultConfigs(
                builder = defaultClient.newBuilder(),
                interceptors = *interceptors,
            ).build()
        }
    }

    private suspend fun checkHostConnectivity(host: String): Result<Boolean> = withContext(MSDKDispatchers.IO) {
        runCatchingError {
            Dns.SYSTEM.lookup(host).isNotEmpty()
        }
    }

    /**
     * Returns url unchanged when DNS resolves its host to at least one address. A failed or empty
     * lookup swaps in the backup host and keeps the rest of the URL, so host a in a/x?y=1 with
     * backup b gives b/x?y=1.
     */
    suspend fun autoSwitchHost(
        url: String,
    ): Result<String> = runCatchingError {
        val httpUrl = url.toHttpUrlOrNull()
            ?: throw CommonError.INVALID_PARAMETERS.withCauseMessage("Parse url failed")
        val host = httpUrl.host
        val checkResult = checkHostConnectivity(host)
        if (checkResult is Result.Success && checkResult.data) {
            //connectivity is good
            url
        } else {
            // find backup host and replace it with original
            val backupHost = backupHostFinder.getBackupHost(host)
                ?: throw CommonError.INVALID_PARAMETERS.withCauseMessage("Backup host not found")
            httpUrl.newBuilder().host(backupHost).build().toString()
        }
    }


    /**
     * Add one or more global [Interceptor]s
     */
    @JacocoExcludeGenerated
    fun addGlobalInterceptors(vararg interceptors: Interceptor) {
        globalInterceptors.addAll(interceptors)
    }

    @JacocoExcludeGenerated
    fun addFilterLoggingApi(vararg apis: String) {
        filterLoggingApis.addAll(apis)
    }

    /**
     * Add a [BackupHostProvider]
     */
    fun addBackupHostProvider(provider: BackupHostProvider) {
        backupHostProviders.add(provider)
    }

    /**
     * Add a [CookieStorage]
     */
    @JacocoExcludeGenerated
    fun addCookieStorage(storage: CookieStorage) {
        cookieStorages.add(storage)
    }

    @JacocoExcludeGenerated
    fun sharedClient(): OkHttpClient = basicClient

    @JacocoExcludeGenerated
    private fun defaultConfigs(
        builder: OkHttpClient.Builder,
        vararg interceptors: Interceptor,
    ): OkHttpClient.Builder {
        return builder.apply {
            connectTimeout(60, TimeUnit.SECONDS)
            readTimeout(60, TimeUnit.SECONDS)
            // Clearing drops the chain copied from defaultClient, so rebuilding from it never
            // stacks the interceptors twice.
            this.interceptors().clear()
            networkInterceptors().clear()
            // User agent, cookies and backup host run first, then the per-call and global
            // interceptors. Logging runs last, so it sees the request as changed by all of them.
            addInterceptor(UserAgentInterceptor { UserAgentGenerator.generate() })
            addInterceptor(CookiesInterceptor(cookieStorages))
            addInterceptor(BackupHostInterceptor(backupHostFinder))
            interceptors.forEach { interceptor -> addInterceptor(interceptor) }
            globalInterceptors.forEach { interceptor -> addInterceptor(interceptor) }
            addInterceptor(LoggingInterceptor(filterLoggingApis))
        }
    }
}
