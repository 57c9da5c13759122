/*
 * Errors raised by the Android platform around the SDK.
 */
package com.ixtefen.sdk.android.model

object PlatformError {
    @JvmField val CANNOT_START_ACTIVITY = MSDKError(101, "Cannot start activity")
}
