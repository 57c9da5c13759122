/*
 * Forwards exceptions from ExceptionReporter to Sentry, and only in non-debuggable builds, so
 * debug builds drop them here.
 */
package com.ixtefen.sdk.android.analytics.sentry

import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.log.ExceptionReportHandler

import io.sentry.Sentry

class SentryReportHandler : ExceptionReportHandler {
    override fun e(e: Throwable) {
        if (!BuildEnv.isDebuggable) {
            Sentry.captureException(e)
        }
    }
}
