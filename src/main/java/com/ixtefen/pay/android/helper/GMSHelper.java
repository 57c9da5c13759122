/*
 * Checks whether Google Play Services is available on the device and turns the status into a
 * Result. getCurrentGooglePlayServiceState maps each listed ConnectionResult failure to
 * GGErrorCode.ERROR, with a message naming that status, and any other non-success code to
 * UNKNOWN_ERROR. Success carries a null value. printGMSAvailabilityResult then reports a Result by
 * looking only at its exception.
 */
package com.ixtefen.pay.android.helper;

import android.content.Context;

import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.helper.BBLogger;
import com.ixtefen.android.model.Result;
import com.ixtefen.pay.android.GGErrorCode;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public final class GMSHelper {

    /**
     * The private constructor blocks instantiation, since the class offers only static methods.
     */
    private GMSHelper() { }

    /**
     * Get current status of the Google Play Service.
     */
    public static Result<Void> getCurrentGooglePlayServiceState(Context context) {

        // A null context falls back to the application context from GGPlatform, so callers without
        // an Activity can still check.
        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                context != null ? context : GGPlatform.getApplicationContext()
        );

        switch (availability) {
            case ConnectionResult.SUCCESS:
                // Success carries no payload, so availability is signalled by the absence of an
                // exception, not by the value.
                return Result.success(null);
            case ConnectionResult.SERVICE_MISSING:
                return Result.failure(
                        GGErrorCode.ERROR,
                        new Exception("Google Service Unavailable: SERVICE_MISSING")
                );
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                return Result.failure(
                        GGErrorCode.ERROR,
                        new Exception("Google Service Unavailable: SERVICE_VERSION_UPDATE_REQUIRED")
                );
            case ConnectionResult.SERVICE_DISABLED:
                return Result.failure(
                        GGErrorCode.ERROR,
                        new Exception("Google Service Unavailable: SERVICE_DISABLED")
                );
            case ConnectionResult.SERVICE_INVALID:
                return Result.failure(
                        GGErrorCode.ERROR,
                        new Exception("Google Service Unavailable: SERVICE_INVALID")
                );
            case ConnectionResult.SERVICE_UPDATING:
                return Result.failure(
                        GGErrorCode.ERROR,
                        new Exception("Google Service Unavailable: SERVICE_UPDATING")
                );
            // Any status not matched above lands here. It gets UNKNOWN_ERROR and a message that
            // does not name the status, so the actual code is lost.
            default:
                return Result.failure(
                        GGErrorCode.UNKNOWN_ERROR,
                        new Exception("Unknown error happen")
                );
        }

    }

    /**
     * Log the given {@link Result}.
     * Whenever it is an error, the error message is logged; otherwise, nothing is logged.
     */
    public static void printGMSAvailabilityResult(
            Result<Void> result
    ) {

        // A null exception means the check succeeded and nothing is logged. Otherwise the message,
        // including the status name, goes to debug output.
        Throwable error = result.getException();
        if (error != null) {
            BBLogger.d("GMS not available, message: " + error.getMessage());
        }
    }
}
