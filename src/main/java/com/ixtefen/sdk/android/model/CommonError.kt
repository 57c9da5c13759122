/*
 * Errors that any SDK call may report. Only the code takes part in equality, so callers compare
 * by code; the numbers are this SDK's own.
 */
package com.ixtefen.sdk.android.model

object CommonError {
    @JvmField val UNKNOWN_ERROR = MSDKError(1, "Unknown error")
    @JvmField val INVALID_PARAMETERS = MSDKError(2, "Invalid parameters")
    @JvmField val USER_CANCELLED = MSDKError(3, "User cancelled")
    @JvmField val UNSUPPORTED_OPERATION = MSDKError(4, "Unsupported operation")
    @JvmField val SERVER_ERROR = MSDKError(5, "Server error")
    @JvmField val INVALID_SIGNATURE = MSDKError(6, "Invalid signature")
    @JvmField val NO_AUTH_TO_REQUEST = MSDKError(7, "No authorization to request")
    @JvmField val REQUEST_EXCEEDS_LIMIT = MSDKError(8, "Request exceeds limit")
}
