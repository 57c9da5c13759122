/*
 * Stand-in for Sentry's Android part (io.sentry.android.core), which is served only as an AAR.
 * init applies the options to the Sentry core (io.sentry:sentry, the real jar) with a transport
 * that sends nothing (from a factory of its own: the core swaps NoOpTransportFactory for its HTTP
 * transport), so events run through the SDK's hooks and never leave the machine.
 */
package io.sentry.android.core

import android.content.Context
import io.sentry.Sentry
import io.sentry.SentryOptions
import io.sentry.transport.NoOpTransport

class SentryAndroidOptions : SentryOptions() {
    var isEnableActivityBreadcrumbs = true
    var isEnableAutoActivityTracing = true
    var isEnableNdk = true
    var isEnableScopeSync = true
    var isAttachViewHierarchy = false
    var isEnableFrameTracking = true
}

object SentryAndroid {
    @JvmStatic
    fun init(context: Context, configuration: Sentry.OptionsConfiguration<SentryAndroidOptions>) {
        val options = SentryAndroidOptions()
        configuration.configure(options)
        options.setTransportFactory { _, _ -> NoOpTransport.getInstance() }
        Sentry.init(options)
    }
}
