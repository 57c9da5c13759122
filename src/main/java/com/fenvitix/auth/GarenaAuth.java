/*
 * Connects the INTL auth layer's login, auto-login and logout requests to a Garena AccountManager
 * and reports each outcome through IT.onPluginRetCallback. login first compares the last stored
 * Garena login record with the requested subChannel. A match restores that session through
 * INTLGarenaAuthCallback. Otherwise a new session is started through INTLGarenaAuthListener, or,
 * for method id 103, the request goes to GarenaBind. Every success path ends in notifyLoginResult,
 * which packs the token into an INTLAuthPluginResult sent with code 106, while failures send an
 * INTLAuthResult with code 101. The constructor runs GarenaUtil.initialize and then builds the one
 * AccountManager that all later calls share.
 */
package com.fenvitix.auth;

import androidx.annotation.NonNull;

import com.ixtefen.sdk.android.Callback;
import com.ixtefen.sdk.android.Result;
import com.ixtefen.sdk.android.login.AccountManager;
import com.ixtefen.sdk.android.login.listener.OnLoginListener;
import com.ixtefen.sdk.android.login.model.LoginSessionStatus;
import com.ixtefen.sdk.android.login.model.LoginToken;
import com.ixtefen.sdk.android.model.CommonError;
import com.ixtefen.sdk.android.model.MSDKError;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.common.GarenaUtil;
import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.core.auth.AutoLoginInterface;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import java.util.Arrays;

import org.json.JSONObject;

public class GarenaAuth implements AuthInterface, AutoLoginInterface {
    private final String GARENA_LOGIN_REPORT_TYPE = "GarenaLogin";
    /**
     * Built from the current activity in the constructor and used for login, restoreLogin and
     * logout; record and logged-in queries go through AccountManager's static methods instead.
     */
    private final AccountManager accountManager;

    /**
     * Listens to session status changes from accountManager.login for one request. params supplies
     * the seq_id_, method_id_ and extra_json_ that are echoed into every reply, so each reply
     * matches its request.
     */
    private static class INTLGarenaAuthListener implements OnLoginListener {
        protected INTLBaseParams params;

        public INTLGarenaAuthListener(INTLBaseParams params) {
            this.params = params;
        }

        /**
         * Returns true only when the status is non-null and not OPENING, and either it is
         * TOKEN_AVAILABLE with no error or it is another status with an error. A
         * null status is reported with result code 3. OPENING, and any other status but
         * TOKEN_AVAILABLE that comes without an error, returns false without any callback, so no
         * reply is sent for an intermediate state.
         */
        protected boolean checkSession(LoginSessionStatus loginSessionStatus, MSDKError msdkError) {
            if (loginSessionStatus == null) {
                IT.onPluginRetCallback(
                    101,
                    new INTLAuthResult(
                        params.method_id_,
                        3,
                        "garena session status is null",
                        9999,
                        "garena session status is null"
                    ),
                    params.seq_id_
                );
                return false;
            }
            if (loginSessionStatus == LoginSessionStatus.OPENING) {
                INTLLog.i("[ " + this.params.seq_id_ + " ] opening new session");
                return false;
            }
            // The error check comes after the OPENING check, so an error that arrives with OPENING
            // is only logged as opening and is not reported.
            if (msdkError == null && loginSessionStatus != LoginSessionStatus.TOKEN_AVAILABLE) {
                // another intermediate state such as CREATED: wait for the next change
                INTLLog.i("[ " + this.params.seq_id_ + " ] session " + loginSessionStatus.name());
                return false;
            }
            if (msdkError != null && loginSessionStatus == LoginSessionStatus.TOKEN_AVAILABLE) {
                INTLLog.e("[ " + this.params.seq_id_ + " ] garena login failed : " + msdkError.getMessage());
                IT.onPluginRetCallback(
                    101,
                    new INTLAuthResult(
                        params.method_id_,
                        9999,
                        "garena login get error : " + msdkError.getMessage(),
                        msdkError.getCode(),
                        msdkError.getMessage()
                    ),
                    params.seq_id_
                );
                return false;
            }
            return true;
        }

        /**
         * Forwards a ready token to notifyLoginResult. subChannel is the one requested in
         * extra_json_, not one derived from the token.
         */
        protected void handleSession(LoginToken loginToken, String subChannel) {
            GarenaAuth.notifyLoginResult(
                params.seq_id_,
                params.method_id_,
                subChannel,
                loginToken
            );
        }

        @Override
        public void onSessionStatusChanged(LoginSessionStatus loginSessionStatus, MSDKError msdkError) {
            // Any status that passes checkSession and is not TOKEN_AVAILABLE carries an error and is
            // handled below as a failure.
            if (!checkSession(loginSessionStatus, msdkError)) return;
            if (loginSessionStatus == LoginSessionStatus.TOKEN_AVAILABLE) {
                INTLLog.i("[ " + this.params.seq_id_ + " ] session token is available");
                String extraInfo = IT.getJsonString(params.extra_json_, "subChannel");

                // The listener gets no token directly; it reads the last login record, so a null
                // record at this point is reported as 9999.
                LoginToken token = AccountManager.getLastLoginRecord();
                if (token == null) {
                    INTLLog.e("[ " + this.params.seq_id_ + " ] loginToken is null when session is TOKEN_AVAILABLE");
                    IT.onPluginRetCallback(
                        101,
                        new INTLAuthResult(
                            params.method_id_,
                            9999,
                            "loginToken is null",
                            9999,
                            "garena login token is null"
                        ),
                        params.seq_id_
                    );
                } else {
                    handleSession(token, extraInfo);
                }
            } else {
                // USER_CANCELLED maps to result code 2 and every other code to 9999; both keep
                // Garena's code and message.
                if (msdkError.getCode() == CommonError.USER_CANCELLED.getCode()) {
                    INTLLog.e("[ " + this.params.seq_id_ + " ] login canceled : " + loginSessionStatus.name() + ", " + msdkError.getCode());
                    IT.onPluginRetCallback(
                        101,
                        new INTLAuthResult(
                            params.method_id_,
                            2,
                            "garena session login canceled " + loginSessionStatus.name(),
                            msdkError.getCode(),
                            msdkError.getMessage()
                        ),
                        params.seq_id_
                    );
                } else {
                    INTLLog.e("[ " + this.params.seq_id_ + " ] login failed : " + loginSessionStatus.name() + ", " + msdkError.getCode());
                    IT.onPluginRetCallback(
                        101,
                        new INTLAuthResult(
                            params.method_id_,
                            9999,
                            "garena session status error " + loginSessionStatus.name(),
                            msdkError.getCode(),
                            msdkError.getMessage()
                        ),
                        params.seq_id_
                    );
                }
            }
            // Logging only; the outcome has already been reported above.
            if (AccountManager.isLoggedIn()) {
                INTLLog.i("[ " + this.params.seq_id_ + " ] garena login success");
            }
        }
    }

    /**
     * Completion callback for restoreLogin. On success it reads the token from the last login
     * record and hands it to notifyLoginResult; otherwise it maps the error to an INTLAuthResult.
     */
    private static class INTLGarenaAuthCallback implements Callback<String> {
        private INTLBaseParams params;

        public INTLGarenaAuthCallback(INTLBaseParams intlBaseParams) {
            params = intlBaseParams;
        }

        @Override
        public void onResult(Result<String> result) {
            INTLAuthResult intlAuthResult;

            if (result != null) {
                if (result.isSuccess()) {
                    INTLLog.i("[ " + params.seq_id_ + " ] INTLGarenaAuthCallback: Success");
                    String subChannel = IT.getJsonString(params.extra_json_, "subChannel");
                    // The String result is not used; the token comes from the last login record
                    // after a successful restore.
                    GarenaAuth.notifyLoginResult(params.seq_id_, params.method_id_, subChannel, AccountManager.getLastLoginRecord());
                    return;
                } else {
                    MSDKError garenaError = result.getErrorInfo();
                    INTLLog.i(
                        "[ " + params.seq_id_ + " ] garenaResult: ErrorMessage = " + garenaError.getMessage()
                            + ", ErrorCode = " + garenaError.getCode()
                            + ", StackTrace = " + Arrays.toString(garenaError.getStackTrace())
                    );

                    // Cancellation gives result code 2 and any other Garena error gives 9999,
                    // mirroring the listener's mapping.
                    if (garenaError.getCode() == CommonError.USER_CANCELLED.getCode()) {
                        intlAuthResult = new INTLAuthResult(
                            params.method_id_,
                            2,
                            garenaError.getCode(),
                            garenaError.getMessage()
                        );
                    } else {
                        intlAuthResult = new INTLAuthResult(
                            params.method_id_,
                            9999,
                            garenaError.getCode(),
                            garenaError.getMessage()
                        );
                    }
                }
            } else {
                // A null result is reported as 9999 with code 19.
                INTLLog.e("[ " + params.seq_id_ + " ] INTLGarenaAuthCallback garenaResult is null");
                intlAuthResult = new INTLAuthResult(
                    params.method_id_,
                    9999,
                    19,
                    " garenaResult is null"
                );
            }
            // Single exit for all failure branches; the success branch has already returned after
            // its own 106 callback.
            IT.onPluginRetCallback(101, intlAuthResult, params.seq_id_);
        }
    }

    /**
     * GarenaUtil.initialize runs before the AccountManager is built; the manager keeps the
     * activity that is current at construction time.
     */
    public GarenaAuth(String seqID) {
        INTLLog.i("[ " + seqID + "]  Garena Login initialize start ");
        GarenaUtil.initialize(seqID);
        accountManager = new AccountManager(INTLSDK.getActivity());
    }

    /**
     * Builds the success reply with channel Garena, channelid 10, ret code 0 and the token's
     * openId. plugin_data_ holds token and uid only for method ids 101 and 102. extra_json_ holds
     * subChannel, plus autoLoginFlags for 101. A JSON exception replaces the success with a 1000
     * error sent on code 101.
     */
    private static void notifyLoginResult(String seqID, int methodId, String subChannel, @NonNull LoginToken loginToken) {
        INTLLog.i("[ " + seqID + "] notifyLoginResult ");

        INTLAuthPluginResult pluginResult = new INTLAuthPluginResult(methodId);
        pluginResult.channel_ = "Garena";
        pluginResult.channelid_ = 10;
        pluginResult.ret_code_ = 0;
        pluginResult.ret_msg_ = IT.getRetMsg(0);
        pluginResult.channel_openid_ = loginToken.getOpenId();

        try {
            JSONObject pluginJson = new JSONObject();
            // For any other method id, plugin_data_ ends up as the empty object "{}".
            if (methodId == 102 || methodId == 101) {
                pluginJson.put("token", loginToken.getAccessToken());
                pluginJson.put("uid", loginToken.getOpenId());
            }
            // Only the key names are logged, not the token values.
            INTLLog.i("plugin data keys : " + pluginJson.names());
            pluginResult.plugin_data_ = pluginJson.toString();

            JSONObject extraJson = new JSONObject();
            extraJson.put("subChannel", subChannel);
            if (methodId == 101) {
                // For 101, the previous auth result's channel_info_ is compared with this token.
                // Example: channel_info_ {"token":"a","uid":"u"} with access token a and openId u
                // gives autoLoginFlags true. Any mismatch, empty field, missing result or
                // unparsable JSON leaves the flag false.
                INTLAuthResult loginRet = INTLAuth.getAuthResult();
                boolean autoLoginFlags =  false;
                if(loginRet != null && EmptyUtils.isNonEmpty(loginRet.channel_info_)) {
                    INTLLog.i("cur loginRet.channelInfo is set, garena return uid : " + loginToken.getOpenId());
                    try {
                        JSONObject channelInfoJson = new JSONObject(loginRet.channel_info_);
                        String token = channelInfoJson.optString("token");
                        String uid = channelInfoJson.optString("uid");
                        if(EmptyUtils.isNonEmpty(token) && EmptyUtils.isNonEmpty(uid)) {
                            // token和uid都与Garena返回的一致才认为当前登录是自动登录
                            if(token.equals(loginToken.getAccessToken()) && uid.equals(loginToken.getOpenId())) {
                                autoLoginFlags = true;
                            }
                        }
                    } catch (Exception e) {
                        // A parse failure only logs; the flag stays false and the login still
                        // reports success.
                        INTLLog.e("get channel info catch exception : " + e.getMessage());
                    }
                } else {
                    INTLLog.e("loginRet is null or channelInfo is empty");
                }
                extraJson.put("autoLoginFlags", autoLoginFlags);
            }
            pluginResult.extra_json_ = extraJson.toString();

        } catch(Exception exception) {
            INTLLog.e("[ " + seqID + " ] catch exception : " + exception.getMessage());
            IT.onPluginRetCallback(
                101,
                new INTLAuthResult(
                    methodId,
                    1000,
                    1000,
                    "catch excption : " + exception.getMessage()
                ),
                seqID
            );
            // Returns so that no 106 success follows the error.
            return;
        }

        INTLLog.i("[ " + seqID + " ] pluginResult = " + pluginResult);

        IT.onPluginRetCallback(
            106,
            pluginResult,
            seqID
        );
    }

    @Override
    public void login(INTLBaseParams params, String permissions) {
        String subChannel = IT.getJsonString(params.extra_json_, "subChannel");
        INTLLog.i("[ " + params.seq_id_ + " ] loginType = " + params.method_id_
            + ", subChannel = " + subChannel
            + ", login with permissions = " + permissions
            + ", extra = " + params.extra_json_);

        LoginToken loginToken = AccountManager.getLastLoginRecord();
        if (loginToken != null) {
            // Compares platforms through GarenaUtil's subChannel mapping. For example, a last
            // record on Google with subChannel Google restores that session instead of logging in
            // again.
            if (loginToken.getLoginPlatform() ==  GarenaUtil.getLoginPlatformByChannel(subChannel)) {
                INTLLog.i("[ " + params.seq_id_ + " ] subChannel is same as last session, no need to create new session");

                // For method 103, a request for the same platform is refused with code 11 and
                // INVALID_PARAMETERS rather than restored.
                if (params.method_id_ == 103) {
                    INTLLog.i("[ " + params.seq_id_ + " ] sub channel is same as last session!");
                    IT.onPluginRetCallback(
                            101,
                            new INTLAuthResult(
                                    params.method_id_,
                                    11,
                                    "sub channel: " + subChannel  + " is same as current login session!",
                                    CommonError.INVALID_PARAMETERS.getCode(),
                                    "sub channel: " + subChannel  + " is same as current login session!"),
                            params.seq_id_
                    );
                    return;
                }
                accountManager.restoreLogin(new INTLGarenaAuthCallback(params));
                return;
            }
        } else {
            // A missing record is only a warning; the flow continues to a fresh login. For 103,
            // GarenaBind receives the null token and reports it as code 10.
            INTLLog.w("[ " + params.seq_id_ + " ] getLastLoginRecord return null");
        }

        // Reached when there is no record or its platform differs from subChannel.
        switch (subChannel) {
            case "Facebook":
            case "Garena":
            case "Google":
            case "Line":
            case "Guest":
                // Method 103 goes to the GarenaBind singleton with the current record instead of
                // logging in.
                if (params.method_id_ == 103) {
                    GarenaBind.getInstance().startBinding(params, loginToken, subChannel);
                    return;
                }
                accountManager.login(GarenaUtil.getLoginPlatformByChannel(subChannel), new INTLGarenaAuthListener(params));
                return;
        }

        // Any subChannel outside the five cases above ends here.
        INTLLog.e("[ " + params.seq_id_ + " ] unknown sub channel " + subChannel);
        IT.onPluginRetCallback(
                101,
                new INTLAuthResult(
                        params.method_id_,
                        11,
                        "unknown sub channel " + subChannel,
                        11,
                        "unknown sub channel " + subChannel),
                params.seq_id_
        );
    }

    /**
     * Returns true for method ids 102 and 103 only; seqI is used only in the log line.
     */
    public boolean isSetNoNeedLogoutBeforeAction(int i, String seqI) {
        INTLLog.i("[ " + seqI + " ] isSetNoNeedLogoutBeforeAction for methodID : " + i);
        return 102 == i || 103 == i;
    }

    @Override
    public void logout(INTLBaseParams params) {
        String subChannel = IT.getJsonString(params.extra_json_, "subChannel");
        INTLLog.i("[ " + params.seq_id_ + " ] loginType : " + params.method_id_
            + ", subChannel : " + subChannel
            + ", extraJson : " + params.extra_json_);

        // The callback always reports code 0 on 105; aBoolean only appears in the log.
        accountManager.logout(aBoolean -> {
            INTLLog.i("[ " + params.seq_id_ + " ] Garena logout " + aBoolean + " subChannel: " + params.channel_);
            IT.onPluginRetCallback(105, new INTLResult(107, 0), params.seq_id_);
        });
    }

    @Override
    public int getAuthOverTime() {
        INTLLog.i("getAuthOverTime from channel Garena");
        // The timeout comes from INTLAuth's per-plugin lookup, keyed by the two package names,
        // with 45 passed alongside.
        return INTLAuth.getPluginAuthOverTime("com.ixtefen.gas,com.ixtefen.gaslite", 45);
    }

    @Override
    public void autoLogin(INTLBaseParams params, String permissions) {
        String subChannel = IT.getJsonString(params.extra_json_, "subChannel");
        INTLLog.i("[ " + params.seq_id_ + " ] loginType : "
                + params.method_id_ + ", subChannel : "
                + subChannel + ", login with permissions : "
                + permissions + ", extra : " + params.extra_json_);
        LoginToken loginToken = AccountManager.getLastLoginRecord();
        if (loginToken != null) {
            if (EmptyUtils.isEmpty(subChannel)) {
                INTLLog.e("[ " + params.seq_id_ + " ] subChannel is empty");
                IT.onPluginRetCallback(
                        101,
                        new INTLAuthResult(
                                params.method_id_,
                                10,
                                10,
                                "subChannel is empty"),
                        params.seq_id_
                );
                return;
            }

            accountManager.login(GarenaUtil.getLoginPlatformByChannel(subChannel), new INTLGarenaAuthListener(params));
        } else {
            INTLLog.e("[ " + params.seq_id_ + " ] can not get last garena session");
            IT.onPluginRetCallback(
                    101,
                    new INTLAuthResult(
                            params.method_id_,
                            10,
                            10,
                            "can not get last garena session"),
                    params.seq_id_
            );
        }
    }
}
