/*
 * Appends SDK log lines to one file per local day under the MSDK cache directory and trims old
 * files. logToFile launches a background coroutine that, under a mutex, creates the logs
 * directory, formats a timestamped line, writes it through writeLogToFile and then runs
 * clearExpiredLogFile. writeLogToFile replaces logFile and its TextFile wrapper when the
 * date-based name changes, and it puts a device-info header first when neither file exists yet.
 * The mutex serializes access to the shared logFile and cryptoTextFile fields and to the header
 * check across concurrent calls.
 */
package com.ixtefen.sdk.android.log

import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import com.ixtefen.sdk.android.deviceId.DeviceFingerprint
import com.ixtefen.sdk.android.deviceId.DeviceIdManager
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.getMSDKCacheDir
import com.ixtefen.sdk.android.exts.wordCase
import com.ixtefen.sdk.android.model.LogMessage
import com.ixtefen.sdk.android.security.TextFile
import com.ixtefen.sdk.android.security.TextFileFactory
import com.ixtefen.sdk.android.utils.DeviceUtils
import com.ixtefen.sdk.android.utils.LocaleUtils
import com.ixtefen.sdk.android.utils.NetworkUtils

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import java.io.File
import java.text.SimpleDateFormat
import java.util.Arrays

import kotlin.coroutines.resume

internal class FileLogger {
    /**
     * Daily file names follow this pattern, so all lines written on the same local day share one
     * file.
     */
    private val fileNameFormat =
        SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale)
    private val tagTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", LocaleUtils.locale)

    private val locker = Mutex()
    /**
     * Set at construction from the current date; writeLogToFile replaces it when the day changes.
     */
    private var logFile: File = getLogFile()
    /**
     * Writer that does the actual output; it is always rebuilt together with logFile so both point
     * at the same path.
     */
    private var cryptoTextFile: TextFile = TextFileFactory.createTextFile(logFile, true)

    // Clear logs that exceed the max limit
    @JacocoExcludeGenerated
    private suspend fun clearExpiredLogFile(logDir: File) {
        if (logDir.exists()) {
            // The block runs inline and resumes at its end, so the caller keeps holding its lock
            // until cleanup finishes.
            suspendCancellableCoroutine<Unit> { continuation ->
                // Clear old logs
                logDir.listFiles()?.let { logArray ->
                    if (logArray.size > MAX_LOGS_COUNT) {
                        // Sorts oldest first by modification time, so the leading entries are the
                        // ones removed; with 170 entries, the 2 oldest are deleted and the newest
                        // 168 remain.
                        Arrays.sort(logArray) { first, second ->
                            first.lastModified().compareTo(second.lastModified())
                        }
                        // An exception from any delete ends the loop without surfacing, and the
                        // remaining excess files wait for the next call.
                        try {
                            for (i in 0 until (logArray.size - MAX_LOGS_COUNT)) {
                                if (logArray[i].exists()) {
                                    logArray[i].delete()
                                }
                            }
                        } catch (_: Exception) {
                        }
                    }
                }
                // Resumes only if the coroutine is still active; an IllegalStateException from a
                // repeated resume is swallowed.
                if (continuation.isActive) {
                    try {
                        continuation.resume(Unit)
                    } catch (_: IllegalStateException) {
                    }
                }
            }
        }
    }

    private fun getLogDir(): String {
        return "${MSDK.application.getMSDKCacheDir().absolutePath}/logs"
    }

    @JacocoExcludeGenerated
    private fun getLogFile(): File {
        // The name depends only on the current day, in the form yyyy-MM-dd followed by .log.
        return File(getLogDir(), "${fileNameFormat.format(System.currentTimeMillis())}$LOG_FILE_EXTENSION")
    }

    @JacocoExcludeGenerated
    private fun walkLogFiles(path: String) = File(path).walk()

    @JacocoExcludeGenerated
    private suspend fun writeLogToFile(logMessage: String) {
        val newFile = getLogFile()
        // Switch to a new text file when the log file name changes
        if (logFile.name != newFile.name) {
            logFile = newFile
            cryptoTextFile = TextFileFactory.createTextFile(logFile, true)
        }

        // Write meta info before logging for a new file
        val text = StringBuilder()
        // Both the wrapper and the plain path must be absent, so the header is written once per
        // file, ahead of its first line.
        val hasNewFile = !cryptoTextFile.exists() && !logFile.exists()
        if (hasNewFile) {
            // Device info
            for ((key, value) in buildSystemInfo()) {
                text.append("$key: $value\n")
            }
        }
        text.append("$logMessage\n")
        cryptoTextFile.writeTextAsync(text.toString(), force = false)
    }

    fun buildSystemInfo(): Map<String, String> {
        val locale = LocaleUtils.locale
        return mapOf(
            "MSDK version" to MSDK.versionName,
            "Environment" to MSDK.configs.environment.name.wordCase(),
            "OS" to "Android ${BuildEnv.Version.releaseName} (API ${BuildEnv.Version.sdkInt})",
            "Legacy Device Id" to DeviceIdManager.getLegacyDeviceId().toString(),
            "Device" to DeviceFingerprint.deviceName,
            "Brand" to DeviceFingerprint.brandName,
            "Lang" to locale.displayLanguage,
            "Locale" to LocaleUtils.convertToString(LocaleUtils.locale),
            "Country" to locale.displayCountry,
            "Network" to NetworkUtils.networkName,
            "Free Memory" to DeviceUtils.freeMemoryDisplay,
            "Free Disk Space" to DeviceUtils.freeDiskSpaceDisplay
        )
    }

    fun getLogFiles(): List<File> {
        return walkLogFiles(getLogDir())
            .filter {
                val name = it.extension
                // The extension has no leading dot, so this is a substring test against ".log":
                // "log" passes, and files or directories without an extension are dropped.
                return@filter name.isNotEmpty() && LOG_FILE_EXTENSION.contains(name)
            }
            .toList()
    }

    @JacocoExcludeGenerated
    fun logToFile(tag: String, log: LogMessage) {
        // Returns at once; the timestamp is taken inside the coroutine when it runs, not at call
        // time.
        GlobalScope.launch(
            MSDKDispatchers.IO
        ) {
            // Holding the lock across write and cleanup keeps the file swap, the header check and
            // the deletions from interleaving between concurrent calls.
            locker.withLock {
                val cacheLogDir = File(getLogDir())
                if (!cacheLogDir.exists()) {
                    cacheLogDir.mkdirs()
                }

                // Line format is timestamp, tag, severity and message, separated by single spaces.
                val sb = StringBuilder()
                sb.append(tagTimeFormat.format(System.currentTimeMillis()))
                sb.append(" ")
                sb.append(tag)
                sb.append(" ")
                sb.append(log.severity)
                sb.append(" ")
                sb.append(log.message)
                writeLogToFile(sb.toString())

                // Cleanup runs after the write, and the just-written file is the newest, so it is
                // kept.
                clearExpiredLogFile(cacheLogDir)
            }
        }
    }

    companion object {
        private const val MAX_LOGS_COUNT = 168
        private const val LOG_FILE_EXTENSION = ".log"
    }
}
