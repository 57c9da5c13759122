/*
 * Reads device facts for the SDK: processor count, heap limit, tablet size class, free memory and
 * free data-partition space. The memory and disk display getters take one fresh snapshot and pass
 * it to both the size helper and the percent helper, so the two numbers agree. Each result is
 * formatted as "size (percent%)". Clipboard copying reports success or failure through a toast
 * shown on the main thread.
 */
package com.ixtefen.sdk.android.utils

import android.app.ActivityManager
import android.app.ActivityManager.MemoryInfo
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.os.Environment
import android.os.StatFs
import android.text.format.Formatter
import android.widget.Toast

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.R
import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object DeviceUtils {
    @get:JacocoExcludeGenerated
    val cpuCount: Int
        get() = Runtime.getRuntime().availableProcessors()

    @get:JacocoExcludeGenerated
    val maxMemory: Int
        get() = (Runtime.getRuntime().maxMemory() / 1024).toInt()

    val isTablet: Boolean
        get() {
            val currentConfig = MSDK.application.resources.configuration
            // Keeps only the screen-size bits, then treats the large and extra-large size classes
            // as tablets, since those constants rank above normal and small.
            return (currentConfig.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
        }

    /**
     * This is computed on each access, so every read queries the activity manager again.
     */
    private val memoryInfo: MemoryInfo
        get() {
            val memoryInfo = MemoryInfo()
            val activityManager =
                MSDK.application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            activityManager.getMemoryInfo(memoryInfo)
            return memoryInfo
        }

    private fun getFreeMemory(info: MemoryInfo = memoryInfo): Long = info.availMem

    /**
     * @return free memory percentage
     */
    private fun getFreeMemoryPercent(info: MemoryInfo = memoryInfo): Float {
        // For example, 1.5 GB available out of 6 GB total gives 25.0.
        return info.availMem.toFloat() / info.totalMem * 100F
    }

    /**
     * @return free memory: xxx MB (xx.xx%)
     */
    val freeMemoryDisplay: String
        get() {
            // The snapshot is captured once so that the size and the percent describe the same
            // moment.
            val memoryInfo = memoryInfo

            val freeMemory = Formatter.formatShortFileSize(
                MSDK.application, getFreeMemory(memoryInfo)
            )
            // The SDK locale decides the decimal separator, so 25.0 renders as "25.00" or "25,00".
            val percent = "%.2f".format(
                LocaleUtils.locale, getFreeMemoryPercent(memoryInfo)
            )

            return "$freeMemory ($percent%)"
        }

    private val diskSpaceStat: StatFs
        get() {
            return StatFs(Environment.getDataDirectory().path)
        }

    private fun getFreeDiskSpace(stat: StatFs): Long {
        // For example, a 4096-byte block size times 1000000 available blocks gives 4096000000
        // bytes.
        return stat.blockSizeLong * stat.availableBlocksLong
    }

    /**
     * @return free disk space percentage
     */
    private fun getFreeDiskSpacePercent(stat: StatFs): Float {
        // Only blocks available to the app are counted, out of all blocks, so 250000 of 1000000
        // gives 25.0.
        return stat.availableBlocksLong.toFloat() / stat.blockCountLong * 100F
    }

    /**
     * @return free disk space: xxx MB (xx.xx%)
     */
    val freeDiskSpaceDisplay: String
        get() {
            val stat = diskSpaceStat

            val freeDiskSpaceSize = Formatter.formatShortFileSize(
                MSDK.application, getFreeDiskSpace(stat)
            )
            val percent = "%.2f".format(
                LocaleUtils.locale, getFreeDiskSpacePercent(stat)
            )

            return "$freeDiskSpaceSize ($percent%)"
        }

    fun copyTextToClipboard(
        label: String,
        content: CharSequence
    ) {
        val context = MSDK.application
        val clip = ClipData.newPlainText(label, content)
        val clipboardManager =
            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        // runCatching stops a refused clipboard write from propagating, and its message, or an
        // empty string, goes into the failure text.
        val result = runCatching { clipboardManager.setPrimaryClip(clip) }

        val text =
            if (result.isSuccess) {
                context.getString(R.string.copy_to_clipboard)
            } else {
                context.getString(
                    R.string.copy_to_clipboard_failed, result.exceptionOrNull()?.message
                        ?: ""
                )
            }

        // Main.immediate shows the toast at once when the caller is already on the main thread and
        // posts it otherwise, so callers may copy from any thread.
        @OptIn(DelicateCoroutinesApi::class)
        GlobalScope.launch(Dispatchers.Main.immediate) {
            Toast.makeText(
                context, text, Toast.LENGTH_SHORT
            )
                .show()
        }
    }
}
