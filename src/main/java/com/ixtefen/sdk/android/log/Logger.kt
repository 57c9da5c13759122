/*
 * Formats SDK log calls with caller and thread prefixes and sends them to Logcat and a daily file
 * only when debug logging is enabled. Messages also go to an optional report handler, regardless
 * of that flag. File output goes through a lazily created FileLogger.
 */
package com.ixtefen.sdk.android.log

import android.annotation.SuppressLint
import android.util.Log

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import com.ixtefen.sdk.android.model.LogMessage

import java.io.PrintWriter
import java.io.StringWriter

internal object Logger {

    /**
     * Receives the already formatted messages of d, e and w; i never calls it.
     */
    interface ReportHandler {
        fun d(log: String)
        fun e(log: String)
        fun w(log: String)
        fun i(log: String)
    }

    private var reportHandler: ReportHandler? = null
    /**
     * Logcat tag, rebuilt on every access from the current SDK version.
     */
    private val FLAG: String
        get() {
            return "com.ixtefen.msdk[${MSDK.versionName}]"
        }

    private val threadInfo: String
        get() {
            with(Thread.currentThread()) {
                return "[thread_id:$id name=$name] "
            }
        }

    /**
     * Created on first use, which only happens once debug logging is enabled.
     */
    private val fileLogger by lazy { FileLogger() }

    @JacocoExcludeGenerated
    private fun buildFormattedMessage(message: String): String {
        // An empty input yields an empty message, without line or thread prefix.
        if (message.isEmpty()) return ""
        return "${generateLineInfo()}${threadInfo}$message"
    }

    @JvmStatic
    @JvmOverloads
    fun d(log: String, report: Boolean = true) {
        val message = buildFormattedMessage(log)
        logMessage(LogMessage(message, LogMessage.Severity.DEBUG))
        // The handler is called even when debug logging is off; report=false skips it.
        if (report) reportHandler?.d(message)
    }

    @JvmStatic
    fun e(log: String) {
        val message = buildFormattedMessage(log)
        logMessage(LogMessage(message, LogMessage.Severity.ERROR))
        reportHandler?.e(message)
    }

    // Builds "method(SimpleClassName.java:line): " from the first logging frame of this class
    private fun generateLineInfo(): String {
        // Matches a frame of this object itself, so the prefix points at Logger's own d/e/w/i
        // method, like "d(Logger.java:N): "; with no such frame the prefix is empty.
        val className = this::class.java.name
        val stackElement = Thread.currentThread().stackTrace.firstOrNull { ste ->
            ste.className == className && ste.methodName in arrayOf("e", "w", "i", "d")
        } ?: return ""
        val thisClass = stackElement.className
        val tempName = thisClass.substringAfterLast(".")
        return "${stackElement.methodName}(${tempName}.java:${stackElement.lineNumber}): "
    }

    @JvmStatic
    fun i(log: String) {
        val message = buildFormattedMessage(log)
        logMessage(LogMessage(message, LogMessage.Severity.INFO))
    }

    private fun logMessage(message: LogMessage) {
        if (isDebugLogEnabled()) {
            when (message.severity) {
                LogMessage.Severity.ERROR -> Log.e(FLAG, message.message)
                LogMessage.Severity.INFO -> Log.i(FLAG, message.message)
                LogMessage.Severity.DEBUG -> Log.d(FLAG, message.message)
                LogMessage.Severity.WARNING -> Log.w(FLAG, message.message)
            }
            logToFile(message)
        }
    }

    private fun logToFile(message: LogMessage) {
        fileLogger.logToFile(FLAG, message)
    }

    @JvmStatic
    fun w(log: String, report: Boolean = true) {
        val message = buildFormattedMessage(log)
        logMessage(LogMessage(message, LogMessage.Severity.WARNING))
        if (report) reportHandler?.w(message)
    }

    fun isDebugLogEnabled(): Boolean {
        return MSDK.configs.enableDebug
    }

    fun setReportHandler(handler: ReportHandler) {
        reportHandler = handler
    }

    @SuppressLint("LongLogTag")
    @JacocoExcludeGenerated
    @JvmStatic
    fun e(e: Throwable) {
        // Only the first frame named e is kept, as "at full.Name.e(Name.java:N)"; without one the
        // whole printed stack trace becomes the message.
        val message = e.stackTrace.firstOrNull { it.methodName == "e" }?.let {
            val tempName: String = it.className.substringAfterLast(".")
            "at ${it.className}.${it.methodName}(${tempName}.java:${it.lineNumber})"
        } ?: let {
            val stringWriter = StringWriter()
            PrintWriter(stringWriter).use { writer ->
                e.printStackTrace(writer)
                stringWriter.toString()
            }
        }
        logMessage(LogMessage(message, LogMessage.Severity.ERROR))
        reportHandler?.e(message)
    }

    @JvmStatic
    fun w(e: Throwable, report: Boolean = true) {
        // A null message becomes an empty string, which buildFormattedMessage passes on unchanged.
        w(log = e.message.orEmpty(), report = report)
    }
}
