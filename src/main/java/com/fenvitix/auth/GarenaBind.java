/*
 * Handles Garena account binding. startBinding asks the AccountManager for a binding token,
 * choosing the platform-binding or guest-binding call by the platform of the current login record.
 * INTLGarenaBindListener turns the returned token into a 106 reply with the binding data, or into
 * a 101 error. The chosen kind is kept in mBindType so that a later onBindCompleted call tells the
 * AccountManager which binding finished; it then resets the kind to UNDEFINED.
 * unbindGarenaSubChannel looks up the bound account for a subChannel and returns its platform and
 * uid. One instance from getInstance holds an AccountManager, created on first use and shared by
 * these flows.
 */
package com.fenvitix.auth;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ixtefen.sdk.android.Callback;
import com.ixtefen.sdk.android.Result;
import com.ixtefen.sdk.android.bind.listener.OnBindPlatformInfoListener;
import com.ixtefen.sdk.android.bind.model.BoundedAccount;
import com.ixtefen.sdk.android.login.AccountManager;
import com.ixtefen.sdk.android.login.listener.OnLoginListener;
import com.ixtefen.sdk.android.login.model.LoginSessionStatus;
import com.ixtefen.sdk.android.login.model.LoginToken;
import com.ixtefen.sdk.android.model.MSDKError;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.extend.INTLExtendResult;
import com.fenvitix.common.GarenaUtil;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class GarenaBind {

    /**
     * Set by startBinding just before the token request, then read and reset by onBindCompleted.
     * It is a single slot, so a second startBinding before completion replaces the first value.
     */
    private @BindType
    int mBindType = BindType.UNDEFINED;
    /**
     * Created on first use by startBinding or unbindGarenaSubChannel; until then onBindCompleted
     * returns at once.
     */
    private AccountManager mAccountManager;

    /**
     * Marks int values that must be one of the constants below.
     */
    @interface BindType {
        /**
         * Binding type not set
         */
        int UNDEFINED = 0;
        /**
         * Binding Guest Platform
         */
        int GUEST_BINDING = 1;
        /**
         * Binding Third Party Platform
         */
        int PLATFORM_BINDING = 2;
    }

    /**
     * The instance is created when SingletonHolder is first loaded, which happens on the first
     * getInstance call.
     */
    private static class SingletonHolder {
        private static final GarenaBind instance = new GarenaBind();
    }

    public static GarenaBind getInstance() {
        return SingletonHolder.instance;
    }

    private GarenaBind() {

    }

    /**
     * Passes on the outcome of a finished binding. Platform binding calls onBindPlatformCompleted
     * whatever isSuccess is. Guest binding calls onBindGuestSuccess or onBindGuestFailure, and the
     * listener passed on success only logs.
     */
    public void onBindCompleted(boolean isSuccess) {
        INTLLog.i("onBindCompleted: isSuccess=" + isSuccess);
        if (mAccountManager == null) return;
        switch (mBindType) {
            case BindType.PLATFORM_BINDING:
                mAccountManager.onBindPlatformCompleted();
                break;

            case BindType.GUEST_BINDING:
                if (isSuccess) {
                    mAccountManager.onBindGuestSuccess(new OnLoginListener() {
                        @Override
                        public void onSessionStatusChanged(@NonNull LoginSessionStatus loginSessionStatus, MSDKError msdkError) {
                            INTLLog.i("LoginSessionStatus=" + loginSessionStatus + ", MSDKError=" + msdkError);
                        }
                    });
                } else {
                    mAccountManager.onBindGuestFailure();
                }
                break;

            default:
                INTLLog.w("onBindCompleted called with invalid mBindType=" + mBindType);
        }
        // After the reset, a repeated call falls into the default branch and only logs a warning.
        mBindType = BindType.UNDEFINED;
    }

    /**
     * Rejects a null token with code 10 and the Guest subChannel with code 11 before calling the
     * AccountManager. Any exception thrown synchronously is reported as 1000.
     */
    public void startBinding(INTLBaseParams params, LoginToken loginToken, String subChannel) {
        if (mAccountManager == null) {
            mAccountManager = new AccountManager(INTLSDK.getActivity());
        }

        try {
            if (loginToken == null) {
                IT.onPluginRetCallback(
                        101,
                        new INTLAuthResult(
                                params.method_id_,
                                10,
                                "garena loginToken is null",
                                -1,
                                "garena loginToken is null"
                        ),
                        params.seq_id_
                );
                return;
            }

            if ("Guest".equals(subChannel)) {
                IT.onPluginRetCallback(
                        101,
                        new INTLAuthResult(
                                params.method_id_,
                                11,
                                "can`t bind channel guest",
                                11,
                                "can`t bind channel guest"
                        ),
                        params.seq_id_
                );
                return;
            }

            // login platform 4 is the guest account
            if(loginToken.getLoginPlatform() != 4) {
                INTLLog.i("[ " + params.seq_id_ + " ] execute GGGetSessionForAppPlatformBind");
                // mBindType is set before the request so onBindCompleted knows which
                // AccountManager completion call to make.
                mBindType = BindType.PLATFORM_BINDING;
                mAccountManager.getPlatformBindingToken(
                        GarenaUtil.getLoginPlatformByChannel(subChannel),
                        new INTLGarenaBindListener(params, mAccountManager, loginToken)
                );
            } else {
                INTLLog.i("[ " + params.seq_id_ + " ] execute GGGetSessionForBind");
                // Guest-origin records use the V2 guest binding call, which the listener's
                // guest_bind_version value matches.
                mBindType = BindType.GUEST_BINDING;
                mAccountManager.getGuestBindingTokenV2(
                        GarenaUtil.getLoginPlatformByChannel(subChannel),
                        new INTLGarenaBindListener(params, mAccountManager, loginToken)
                );
            }
        } catch(Exception exception) {
            exception.printStackTrace();
            INTLLog.e("【" + params.seq_id_ + "】error happen, exception:" + exception.getMessage());
            IT.onPluginRetCallback(
                    101,
                    new INTLAuthResult(
                            params.method_id_,
                            1000,
                            1000,
                            "catch excption : " + exception.getMessage()
                    ),
                    params.seq_id_
            );
        }
    }

    /**
     * Receives the binding token. originalToken is the login record from when binding started, and
     * it decides is_bind_channel in the reply.
     */
    private static class INTLGarenaBindListener implements Callback<LoginToken> {

        final INTLBaseParams params;
        final AccountManager accountManager;
        final LoginToken originalToken;

        public INTLGarenaBindListener(INTLBaseParams intlBaseParams, AccountManager accountManager, LoginToken token) {
            this.params = intlBaseParams;
            this.accountManager = accountManager;
            this.originalToken = token;
        }

        public void onFailure(MSDKError msdkError) {
            // onBindCompleted(false) runs first, so mBindType is reset even when msdkError is null
            // and no error reply is sent.
            GarenaBind.getInstance().onBindCompleted(false);
            if (msdkError != null) {
                INTLLog.i(
                    "[ " + this.params.seq_id_ + " ] getPlatformBindingToken failed : ErrorMessage = " + msdkError.getMessage()
                        + ", ErrorCode = " + msdkError.getCode()
                        + ", StackTrace = " + Arrays.toString(msdkError.getStackTrace())
                );
                IT.onPluginRetCallback(
                        101,
                        new INTLAuthResult(
                                params.method_id_,
                                9999,
                                "garena getPlatformBindingToken Error : " + msdkError.getMessage(),
                                msdkError.getCode(),
                                msdkError.getMessage()
                        ),
                        params.seq_id_
                );
            }
        }

        @Override
        public void onResult(Result<LoginToken> bindToken) {
            if (bindToken.isSuccess()) {
                onSuccess(bindToken.unwrap());
            } else {
                onFailure(bindToken.getErrorInfo());
            }
        }

        /**
         * A null token gives result code 3. Otherwise subChannel is taken from the token's primary
         * platform, not from the request, and openId and access token become garena_sns_openid and
         * garena_sns_token.
         */
        public void onSuccess(LoginToken loginToken) {
            if (loginToken == null) {
                IT.onPluginRetCallback(
                        101,
                        new INTLAuthResult(
                                params.method_id_,
                                3,
                                "garena bind login token is null",
                                9999,
                                "garena bind login token is null"
                        ),
                        params.seq_id_
                );
                return;
            }
            String subChannel = GarenaUtil.getSubChannelById(loginToken.getPrimaryPlatform());
            String openID = loginToken.getOpenId();
            String token = loginToken.getAccessToken();
            INTLLog.i(params.toString());
            JSONObject pluginJson = new JSONObject();

            String fenviTixSeqID = params.seq_id_;
            int methodID = params.method_id_;
            try {
                pluginJson.put("garena_sns_openid", openID);
                pluginJson.put("garena_sns_token", token);
                // login platform 4 is the guest account
                boolean bIsBindChannel = (originalToken.getLoginPlatform() != 4);
                pluginJson.put("is_bind_channel", bIsBindChannel);

                // Guest-origin bindings add guest_bind_version v2, matching the
                // getGuestBindingTokenV2 call in startBinding.
                if (!bIsBindChannel) {
                    pluginJson.put("guest_bind_version", "v2");
                }
                // Same success fields as a login reply, except that channel_openid_ is the binding
                // token's openId.
                INTLAuthPluginResult pluginAuthResult = new INTLAuthPluginResult(methodID);
                pluginAuthResult.channel_ = "Garena";
                pluginAuthResult.channelid_ = 10;
                pluginAuthResult.ret_code_ = 0;
                pluginAuthResult.ret_msg_ = IT.getRetMsg(0);
                pluginAuthResult.channel_openid_ = openID;
                pluginAuthResult.plugin_data_ = pluginJson.toString();

                JSONObject extraJson = new JSONObject();
                extraJson.put("subChannel", subChannel);
                pluginAuthResult.extra_json_ = extraJson.toString();

                INTLLog.i("[ " + fenviTixSeqID + " ] pluginResult = " + pluginAuthResult);

                IT.onPluginRetCallback(
                        106,
                        pluginAuthResult,
                        fenviTixSeqID
                );
            } catch (Exception exception) {
                exception.printStackTrace();
                // Any JSON failure turns the success into a 1000 error on code 101.
                INTLLog.e("[ " + fenviTixSeqID + " ] catch exception : " + exception.getMessage());
                IT.onPluginRetCallback(
                        101,
                        new INTLAuthResult(
                                methodID,
                                1000,
                                1000,
                                "catch excption : " + exception.getMessage()
                        ),
                        fenviTixSeqID
                );
            }
        }
    }

    /**
     * Fetches binding info and reports the first bound account whose platform matches subChannel's
     * platform. A match goes out on 106 with method id 222; a failure goes out on 1301 as an
     * INTLExtendResult with 9999.
     */
    public void unbindGarenaSubChannel(String seqID, String subChannel) {
        if (mAccountManager == null) {
            mAccountManager = new AccountManager(INTLSDK.getActivity());
        }
        mAccountManager.getPlatformBindingInfo(new OnBindPlatformInfoListener() {
            @Override
            public void onSuccess(@NonNull List<BoundedAccount> boundedAccountList, @NonNull List<Integer> notBoundedPlatformList) {
                String grnSecondaryPlatform = null;
                String grnSecondaryUid = null;
                JSONObject extra_json = null;
                // Stops at the first match. The platform is stored as its decimal string, for
                // example String.valueOf of the mapped platform, together with that account's uid.
                for (BoundedAccount boundedAccount : boundedAccountList) {
                    INTLLog.d("boundedAccount.platformType=" + boundedAccount.getPlatformType()
                        + ", boundedAccount.uid=" + boundedAccount.getUid());

                    if (boundedAccount.getPlatformType() == GarenaUtil.getLoginPlatformByChannel(subChannel)) {
                        grnSecondaryPlatform = String.valueOf(boundedAccount.getPlatformType());
                        grnSecondaryUid = boundedAccount.getUid();

                        INTLLog.d("grn_secondary_platform=" + grnSecondaryPlatform
                            + ", grn_secondary_uid=" + grnSecondaryUid);

                        extra_json = null;
                        try {
                            extra_json = new JSONObject();
                            extra_json.put("grn_secondary_platform", grnSecondaryPlatform);
                            extra_json.put("grn_secondary_uid", grnSecondaryUid);
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        }
                        break;
                    }
                }

                // No match, an empty uid or a failed JSON build is reported with third code 1404.
                if (TextUtils.isEmpty(grnSecondaryPlatform) || TextUtils.isEmpty(grnSecondaryUid) || extra_json == null) {
                    String channelName = "Garena";
                    INTLResult extendResult = new INTLExtendResult(1301, 9999, channelName, "unbindGarenaSubChannel");
                    extendResult.third_code_ = 1404;
                    extendResult.third_msg_ = "Bounded account not found";
                    IT.onPluginRetCallback(1301, extendResult, seqID);
                    return;
                }

                INTLAuthPluginResult pluginAuthResult = new INTLAuthPluginResult(222);
                pluginAuthResult.channel_ = "Garena";
                pluginAuthResult.channelid_ = 10;
                pluginAuthResult.ret_code_ = 0;
                pluginAuthResult.ret_msg_ = IT.getRetMsg(0);
                // plugin_data_ carries grn_secondary_platform and grn_secondary_uid;
                // channel_openid_ is not set here.
                pluginAuthResult.plugin_data_ = extra_json.toString();
                IT.onPluginRetCallback(106, pluginAuthResult, seqID);
            }

            @Override
            public void onFailure(@NonNull MSDKError msdkError) {
                INTLLog.i("getPlatformBindingInfo onFailure returned[MSDKError]" + msdkError);

                String channelName = "Garena";
                INTLResult extendResult = new INTLExtendResult(1301, 9999, channelName, "unbindGarenaSubChannel");
                // Garena's own code and message are copied into the third-party fields of the 1301
                // reply.
                extendResult.third_code_ = msdkError.getCode();
                extendResult.third_msg_ = msdkError.getMessage();
                IT.onPluginRetCallback(1301, extendResult, seqID);
            }
        });
    }
}
