package com.zalsabex.sdk.account;

import android.app.Activity;

import java.util.Locale;

import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.helper.TaskUtil;
import com.zalsabex.sdk.networking.model.BoundMobileNumberResponse;
import com.zalsabex.sdk.networking.model.GetOTPResponse;
import com.zalsabex.sdk.networking.model.UnBindMobileNumberResponse;
import com.zalsabex.sdk.networking.model.UpdateMobileNumberResponse;
import com.zalsabex.sdk.networking.model.VerifyOTPResponse;
import com.zalsabex.sdk.networking.service.ParentalService;
import com.ixtefen.android.model.Result;
import com.ixtefen.pay.android.exception.InternalTaskException;

/**
 * Static entry points for the bound phone number. Each call is handed to
 * TaskUtil.executeAsyncAndNotifyCallback, and its result goes to the given callback.
 */
public final class ParentalController {
    private ParentalController() {
        // hide implicit constructor
    }

    /**
     * Get the OTP for binding a phone number
     *
     * @param activity     related activity.
     * @param phoneNum     the phone number
     * @param region       the region
     * @param callback     Callback definition of the execution result
     */
    public static void getBindInfoOTP(final Activity activity,
                                      final String phoneNum,
                                      final String region,
                                      final GGPlatform.Callback<Result<GetOTPResponse>> callback) {
        // The argument checks and the session lookup run inside the task, so they are evaluated
        // when the task executes, not when this method is called. A session that becomes invalid
        // in between still makes obtainLoginSession throw.
        TaskUtil.executeAsyncAndNotifyCallback(activity, callback, () -> {
            // Both arguments are checked before the session is read, so a blank argument fails
            // without touching the session. The other request methods follow the same order.
            TaskUtil.requireNotEmpty(phoneNum, "The \"phoneNum\" param cannot be empty");
            TaskUtil.requireNotEmpty(region, "The \"region\" param cannot be empty");
            // Only the region is upper-cased, so "us" and "US" send the same value. The phone
            // number is passed exactly as given.
            return ParentalService.requestBindInfoOTP(
                    obtainLoginSession().getTokenValue(),
                    phoneNum,
                    region.toUpperCase(Locale.ROOT)
            );
        });
    }

    /**
     * Verify the OTP for binding a phone number
     *
     * @param activity     related activity.
     * @param phoneNum     the phone number
     * @param otpCode      verification code
     * @param callback     Callback definition of the execution result
     */
    public static void verifyBindInfoOTP(final Activity activity,
                                         final String phoneNum,
                                         final String otpCode,
                                         final GGPlatform.Callback<Result<VerifyOTPResponse>> callback) {
        TaskUtil.executeAsyncAndNotifyCallback(activity, callback, () -> {
            TaskUtil.requireNotEmpty(phoneNum, "The \"phoneNum\" cannot be empty");
            TaskUtil.requireNotEmpty(otpCode, "The \"otpCode\" cannot be empty");
            return ParentalService.verifyBindInfoOTP(
                    obtainLoginSession().getTokenValue(),
                    phoneNum,
                    otpCode
            );
        });
    }

    /**
     * Update bound phone number
     *
     * @param activity     related activity.
     * @param phoneNum     the phone number
     * @param otpCode      authorization code
     * @param callback     Callback definition of the execution result
     */
    public static void updateParentPhoneNum(final Activity activity,
                                            final String phoneNum,
                                            final String otpCode,
                                            final GGPlatform.Callback<Result<UpdateMobileNumberResponse>> callback) {
        TaskUtil.executeAsyncAndNotifyCallback(activity, callback, () -> {
            TaskUtil.requireNotEmpty(phoneNum, "The \"phoneNum\" cannot be empty");
            TaskUtil.requireNotEmpty(otpCode, "The \"otpCode\" cannot be empty");
            return ParentalService.updatePhoneNum(
                    obtainLoginSession().getTokenValue(),
                    phoneNum,
                    otpCode
            );
        });
    }

    /**
     * Remove phone number
     *
     * @param activity     related activity.
     * @param phoneNum     phone number
     * @param otpCode      authorization code
     * @param callback     Callback definition of the execution result
     */
    public static void removeBoundPhoneNum(final Activity activity,
                                           final String phoneNum,
                                           final String otpCode,
                                           final GGPlatform.Callback<Result<UnBindMobileNumberResponse>> callback) {
        TaskUtil.executeAsyncAndNotifyCallback(activity, callback, () -> {
            TaskUtil.requireNotEmpty(phoneNum, "The \"phoneNum\" cannot be empty");
            TaskUtil.requireNotEmpty(otpCode, "The \"otpCode\" cannot be empty");
            return ParentalService.unBindPhoneNum(
                    obtainLoginSession().getTokenValue(),
                    phoneNum,
                    otpCode
            );
        });
    }

    /**
     * Query the bound mobile number
     *
     * @param activity     related activity.
     * @param callback     Callback definition of the execution result
     */
    public static void retrievePhoneNum(final Activity activity,
                                        final GGPlatform.Callback<Result<BoundMobileNumberResponse>> callback) {
        // This is the only request with no arguments to check, but it still needs a valid session.
        TaskUtil.executeAsyncAndNotifyCallback(activity, callback, () ->
                ParentalService.retrieveBoundPhoneNumber(obtainLoginSession().getTokenValue()));
    }

    /**
     * The session is looked up on every request rather than kept, so the session checked is always
     * the current one. A session that fails checkSessionValidity throws
     * InternalTaskException.invalidToken().
     */
    private static GGLoginSession obtainLoginSession() throws InternalTaskException {
        GGLoginSession loginSession = GGLoginSession.getCurrentSession();
        if (!GGLoginSession.checkSessionValidity(loginSession)) {
            throw InternalTaskException.invalidToken();
        }
        return loginSession;
    }
}
