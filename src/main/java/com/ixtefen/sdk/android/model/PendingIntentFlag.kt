/*
 * Wraps the Android PendingIntent flag constants so callers can pick them by name and read them
 * through value.
 */
package com.ixtefen.sdk.android.model

import android.app.PendingIntent

enum class PendingIntentFlag(val value: Int) {
    CANCEL_CURRENT(PendingIntent.FLAG_CANCEL_CURRENT),
    NO_CREATE(PendingIntent.FLAG_NO_CREATE),
    ONE_SHOT(PendingIntent.FLAG_ONE_SHOT),
    UPDATE_CURRENT(PendingIntent.FLAG_UPDATE_CURRENT),
}
