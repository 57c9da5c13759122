/*
 * Collects exceptions the SDK catches: they go to the SDK log and to the report handler (Sentry
 * once the user has agreed to the privacy policy).
 */
package com.ixtefen.sdk.android.log

fun interface ExceptionReportHandler {
    fun e(e: Throwable)
}

object ExceptionReporter {
    @Volatile
    var reportHandler: ExceptionReportHandler? = null

    fun e(e: Throwable) {
        Logger.e(e)
        reportHandler?.e(e)
    }
}
