/*
 * Registers a broadcast receiver across Android versions, passing an export flag only where the
 * platform accepts one.
 */
package com.zalsabex.sdk.exts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build

@JvmOverloads
fun Context.registerReceiverCompat(
    receiver: BroadcastReceiver,
    filter: IntentFilter,
    exported: Boolean = false
) {
    // From Android 13 (TIRAMISU) on, a flag is required. Receivers stay not exported unless the
    // caller asks otherwise.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(
            receiver,
            filter,
            if (exported) Context.RECEIVER_EXPORTED else Context.RECEIVER_NOT_EXPORTED
        )
    } else {
        registerReceiver(receiver, filter)
    }
}
