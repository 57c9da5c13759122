/*
 * Starts Sentry crash reporting when the app starts, through AndroidX Startup, and only from
 * inside a PrivacyPolicyManager.whenAgreed block. The block first configures SentryAndroid
 * options, including a before-send hook and fragment lifecycle tracking, and only then points
 * ExceptionReporter at a SentryReportHandler. The before-send hook replaces each outgoing event's
 * breadcrumbs with login and SDK environment details, and replaces its extras with app identity
 * values.
 */
package com.ixtefen.sdk.android.analytics.sentry

import android.content.Context

import androidx.startup.Initializer

import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.MSDKInitializer
import com.ixtefen.sdk.android.log.ExceptionReporter
import com.ixtefen.sdk.android.log.LogMetadataFactory
import com.ixtefen.sdk.android.log.LoginMetadata
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.privacy.PrivacyPolicyManager
import com.ixtefen.sdk.android.privacy.whenAgreed
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.ixtefen.sdk.android.utils.PackageManagerUtils

import io.sentry.Breadcrumb
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.fragment.FragmentLifecycleIntegration

class SentryInitializer : Initializer<Unit> {
    /**
     * AndroidX Startup runs MSDKInitializer before create, so the MSDK values read below are read
     * after it has run.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(MSDKInitializer::class.java)

    override fun create(context: Context) {
        PrivacyPolicyManager.whenAgreed {
            SentryAndroid.init(context) {
                // One flag drives both Sentry debug logging and the environment tag, so a
                // debuggable build reports under "debug" and any other build under "release".
                val debuggable = BuildEnv.isDebuggable

                it.dsn = "https://SENTRY_PUBLIC_KEY@sentry.example/2"
                it.isDebug = debuggable
                it.release = "MSDK_${MSDK.versionName}"
                it.environment = if (debuggable) "debug" else "release"
                // Activity breadcrumbs stay on, while automatic activity tracing, NDK crash
                // capture, scope sync and frame tracking are switched off.
                it.isEnableActivityBreadcrumbs = true
                it.isEnableAutoActivityTracing = false
                it.isEnableNdk = false
                it.isEnableScopeSync = false
                it.isAttachViewHierarchy = true
                it.isSendDefaultPii = true
                it.isEnableFrameTracking = false

                // Both helpers only change the options object that SentryAndroid.init passes to
                // this block, so they must run inside it.
                setBeforeSendCallback(it)
                addFragmentIntegration(it)
            }

            // This line runs after SentryAndroid.init, so ExceptionReporter is wired to Sentry
            // only once Sentry has been set up.
            ExceptionReporter.reportHandler = SentryReportHandler()
        }
    }

    /**
     * Registers fragment lifecycle breadcrumbs and automatic fragment tracing for the whole
     * MSDK.application.
     */
    private fun addFragmentIntegration(options: SentryAndroidOptions) {
        options.addIntegration(
            FragmentLifecycleIntegration(
                MSDK.application,
                enableFragmentLifecycleBreadcrumbs = true,
                enableAutoFragmentLifecycleTracing = true
            )
        )
    }

    /**
     * When an event is send to sentry, the metadata and breadcrumbs
     * associated with it can be specified.
     */
    private fun setBeforeSendCallback(options: SentryAndroidOptions) {
        // Sentry calls this for every event before it is sent, and the event is always returned,
        // so none is dropped here.
        options.setBeforeSend { event, _hint ->
            val loginMetadata = LogMetadataFactory.create<LoginMetadata>(LoginMetadata::class)
            // Assigning a new list discards any breadcrumbs the event already had, including
            // activity and fragment ones. The event is left with exactly these four. When
            // loginMetadata is null, the messages read, for example, "openID: null".
            event.breadcrumbs = listOf(
                createInfoBreadcrumb(
                    category = "auth",
                    message = "openID: ${loginMetadata?.openId}"
                ),
                createInfoBreadcrumb(
                    category = "auth",
                    message = "loginPlatform: ${PlatformType.getName(loginMetadata?.loginPlatformType)}"
                ),
                createInfoBreadcrumb(
                    category = "auth",
                    message = "loginPlatformAppInstalled: ${loginMetadata?.loginPlatformAppInstalled}"
                ),
                createInfoBreadcrumb(
                    category = "msdk",
                    message = "Env: ${MSDK.configs.environment.name}"
                )
            )
            // Replaces any extras already on the event with these three values, which are read
            // again on every event.
            event.extras = mapOf(
                "appID"      to MetaDataProvider.getAppId(),
                "appVersion" to PackageManagerUtils.appVersion,
                "appName"    to PackageManagerUtils.appName
            )
            event
        }
    }

    /**
     * Builds one INFO-level breadcrumb for the before-send list.
     */
    private fun createInfoBreadcrumb(category: String, message: String) : Breadcrumb {
        val breadcrumb = Breadcrumb()
        breadcrumb.category = category
        breadcrumb.message = message
        breadcrumb.level = SentryLevel.INFO
        return breadcrumb
    }
}
