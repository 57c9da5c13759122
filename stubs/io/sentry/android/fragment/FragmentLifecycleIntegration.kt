/*
 * Stand-in for Sentry's fragment integration (io.sentry.android.fragment), served only as an AAR.
 * It keeps its switches and records fragment events nowhere.
 */
package io.sentry.android.fragment

import android.app.Application
import io.sentry.IScopes
import io.sentry.Integration
import io.sentry.SentryOptions

class FragmentLifecycleIntegration(
    val application: Application,
    val enableFragmentLifecycleBreadcrumbs: Boolean,
    val enableAutoFragmentLifecycleTracing: Boolean,
) : Integration {
    override fun register(scopes: IScopes, options: SentryOptions) {}
}
