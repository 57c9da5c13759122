/*
 * Whether Google Play services can be used on this device.
 */
package com.ixtefen.sdk.android.googleplay.utils

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError

object GooglePlayServiceChecker {
    /**
     * Maps the availability code for the host application to a Result. SUCCESS returns
     * Result.SUCCESS from inside the when, and every other code falls through to a Failure.
     */
    fun getServiceState(): Result<String> {
        val state = when (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MSDK.application)) {
            ConnectionResult.SUCCESS -> return Result.SUCCESS
            // Known codes keep their constant's name in the message, and any other code reads
            // UNKNOWN.
            ConnectionResult.SERVICE_MISSING -> "SERVICE_MISSING"
            ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> "SERVICE_VERSION_UPDATE_REQUIRED"
            ConnectionResult.SERVICE_DISABLED -> "SERVICE_DISABLED"
            ConnectionResult.SERVICE_INVALID -> "SERVICE_INVALID"
            ConnectionResult.SERVICE_UPDATING -> "SERVICE_UPDATING"
            else -> "UNKNOWN"
        }
        // For example SERVICE_DISABLED gives UNSUPPORTED_OPERATION with the cause message "Google
        // Service Unavailable: SERVICE_DISABLED".
        return Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage("Google Service Unavailable: $state"))
    }
}
