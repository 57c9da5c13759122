package com.ixtefen.sdk.android

import org.robolectric.RuntimeEnvironment
import com.ixtefen.sdk.android.log.ExceptionReporter
import com.ixtefen.sdk.android.privacy.PrivacyPolicyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1 and 8: Android starts the SDK from the manifest; Sentry starts only after consent. */
@RunWith(RobolectricTestRunner::class)
class MSDKStartTest {
    @Test
    fun startsFromManifestAndGatesSentryOnConsent() {
        // Android's part: create the manifest's start-up provider, as at process start
        MSDKTestStart.start()
        assertSame(RuntimeEnvironment.getApplication(), MSDK.application)
        assertEquals("4.0.31", MSDK.versionName)
        // Without consent Sentry is not set up, so exceptions go to the log only
        assertNull(ExceptionReporter.reportHandler)
        PrivacyPolicyManager.setAgreed(true)
        assertTrue(ExceptionReporter.reportHandler is com.ixtefen.sdk.android.analytics.sentry.SentryReportHandler)
        assertTrue(io.sentry.Sentry.isEnabled())
        // a reported exception reaches Sentry, which sends nothing: no HTTP transport to the DSN
        assertFalse(io.sentry.Sentry.getCurrentScopes().options.transportFactory is io.sentry.AsyncHttpTransportFactory)
        val before = io.sentry.Sentry.getLastEventId()
        ExceptionReporter.e(IllegalStateException("reported"))
        assertTrue(io.sentry.Sentry.getLastEventId() != before)
    }
}
