/*
 * Tests the debug file logger. Each line goes to a file named for today's date under logs in the
 * SDK cache directory, and a device header opens each new file once. Nothing is written with debug
 * off, and old files are pruned to 168. Writing happens off the test thread, so tests poll the
 * file system with waitFor instead of reading at once.
 */
package com.ixtefen.sdk.android.log

import com.ixtefen.sdk.android.MSDKTestStart
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.MSDKConfigs
import com.ixtefen.sdk.android.exts.getMSDKCacheDir
import com.ixtefen.sdk.android.model.LogMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Job 4: debug log lines go to one file a day, with a device header, keeping at most 168 files. */
@RunWith(RobolectricTestRunner::class)
class FileLoggerTest {
    private lateinit var logDir: File
    private lateinit var today: File

    @Before
    fun start() {
        MSDKTestStart.start()
        logDir = File(MSDK.application.getMSDKCacheDir(), "logs")
        today = File(logDir, SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) + ".log")
    }

    /**
     * Polls every 20 ms for up to five seconds and returns quietly on timeout, leaving the
     * assertions that follow to report it.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    // Logger keeps one FileLogger for the process; tests share that process, so each makes its own
    private fun log(message: String) = FileLogger().logToFile("tag", LogMessage(message, LogMessage.Severity.INFO))

    @Test
    fun debugLinesGoToTodaysFileWithHeader() {
        log("first line")
        waitFor { today.exists() && today.readText().contains("first line") }
        val text = today.readText()
        assertTrue(text.startsWith("MSDK version: 4.0.31\n"))
        assertTrue(text.contains("tag INFO"))
        log("second line")
        waitFor { today.readText().contains("second line") }
        // the header is written once per file
        assertEquals(1, Regex("MSDK version").findAll(today.readText()).count())
    }

    @Test
    fun nothingIsWrittenWithDebugOff() {
        MSDK.setConfigs(MSDKConfigs.Builder().setDebugEnable(false).build())
        Logger.e("quiet")
        // Absence has no event to wait for, so a fixed pause gives any background write time to
        // happen.
        Thread.sleep(300)
        assertFalse(Logger.isDebugLogEnabled())
        assertFalse(today.exists())
    }

    @Test
    fun oldestFilesBeyond168AreDeleted() {
        logDir.mkdirs()
        // Last-modified times rise with i, so old[0] is the oldest. With today's file there are
        // 171 files, and keeping 168 drops old[0], old[1] and old[2].
        val old = (1..170).map { i ->
            File(logDir, "2020-01-%03d.log".format(i)).apply { writeText("x"); setLastModified(1_000_000L * i) }
        }
        log("rotate")
        waitFor { logDir.listFiles()!!.size == 168 }
        val left = logDir.listFiles()!!.toSet()
        assertEquals(168, left.size)
        assertTrue(today in left)
        assertFalse(old[0] in left || old[1] in left || old[2] in left)
        assertTrue(old[3] in left)
    }
}
