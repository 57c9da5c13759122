/*
 * Declares the Java side of the account, login, binding and session operations as static native
 * methods. Every body lives in native code, and this class keeps no state of its own. Most calls
 * return void and take no callback, so the caller cannot read their outcome from the call itself.
 * A few pass an INTLExtendCallback object to native code, and several return a value directly:
 * strings, a long, a boolean, ints or an INTLAuthResult.
 */
package com.fenvitix.api.auth;

import com.fenvitix.api.extend.INTLExtendCallback;

/**
 * Because every member is native, renaming the package, the class or a method, or changing a
 * parameter list, breaks the link to the native implementation. JNI resolves these methods by
 * package, class and method name and reads arguments by their declared types.
 */
public class INTLAuth {
    /**
     * The observer object is handed to native code as is; nothing on the Java side holds a
     * reference to it.
     */
    public static native void setAuthObserver(INTLAuthObserver authObserver);
    /**
     * bind, login and loginWithMappedChannel share the same shape of a name, a payload string and
     * a trace string, so the native side decides how to read the payload for each name.
     */
    public static native void bind(String pluginName, String pluginPayload, String traceInfo);
    public static native void bindUsingPluginCache();
    public static native void transferAccount(String loginType, String transferCode);
    public static native void queryBindInfo();
    public static native void queryUserNameStatus(String userName);
    public static native void queryAccountProfile();
    public static native void modifyProfile(INTLAccountProfile accountProfile);
    public static native void generateTransferCode(String token);
    /**
     * Arguments are passed positionally to native code, so callers must keep the order of the
     * three ints and three strings exactly as declared.
     */
    public static native void queryCanBind(int metaType, int verifyType, int areaCode, String phone, String email, String transferToken);
    public static native void updateSeSession(String uuid, String sessionId);
    /**
     * Unlike the void query methods, the getSe*Session/Token/UserInfo and createSeWorld calls take
     * an explicit callback object, which is passed across to native code along with the string
     * arguments.
     */
    public static native void getSeNativeSessionId(String uuid, String pid, INTLExtendCallback.SeSessionIdCallback callback);
    public static native String getSeUUID();
    public static native String getSeUUIDorNull();
    public static native void getSeNativeToken(String uuid, String pid, INTLExtendCallback.SeTokenCallback callback);
    public static native long getSeNativeUserId();
    public static native void resetSeUUIDLogin();
    public static native void getSeBackupToken(String uuid, String seRegion, String gdid, INTLExtendCallback.SeTokenCallback callback);
    public static native void queryIdToken();
    public static native void createSeWorld(String uuid, String gdid, INTLExtendCallback.SeCreateWorldCallback callback);
    public static native String getSeCachedNativeSessionId();
    public static native void queryTransferCode();
    public static native void queryNeedUpgradeInfo();
    public static native void queryAccountRegistrationInfo();
    public static native void queryDataProtectionAcceptance();
    public static native void queryLegalDocumentsAcceptedVersion();
    public static native void modifyDataProtectionAcceptance(String acceptedVersion, String timestamp);
    public static native void modifyLegalDocumentsAcceptedVersion(String acceptedVersion);
    public static native void upgradeSaccToLI();
    public static native void getSeUserInfo(String uuid, String pid, INTLExtendCallback.SeUserInfoCallback callback);
    public static native boolean isSeUUIDLoggedIn();
    public static native void resetSeUUID();
    public static native void autoLogin();
    /**
     * getAuthResult and getIdTokenResult return synchronously, unlike the matching query/login
     * calls, which return nothing.
     */
    public static native INTLAuthResult getAuthResult();
    public static native String getIdTokenResult();
    public static native int getPluginAuthOverTime(String channel, int duration);
    public static native int getPluginWebAuthOverTime(int duration);
    public static native int getPluginAppAuthOverTime();
    public static native void revokeChannelToken();
    public static native void changeIsReceiveEmail(int isSet);
    public static native void queryIsReceiveEmail(String username, int loginType, String verifyStr, String acccountId);
    public static native void queryLoginRecord();
    public static native void buildMapWithLoggedInChannel();
    public static native void login(String pluginName, String pluginPayload, String traceInfo);
    public static native void loginWithConfirmCode(int loginType, String code);
    public static native void loginWithMappedChannel(String channelName, String data, String traceInfo);
    public static native void loginUsingPluginCache(int loginType);
    /**
     * Eleven positional arguments with several adjacent strings; a swapped pair still compiles, so
     * check the order against the declaration when calling.
     */
    public static native void modifyAccount(int sessionType, String sessionTokenValue, String sessionTokenSecret,
            int verifyType, String plainAccount, String authenticationCode,
            String passwordOrOldPassword, int areaCode, String cellNumber, String email, String authType);
    public static native void requestVerifyCode(
        String accountLoginName, // 手机号或者邮箱地址（用户名或者比特域名）
        int accountType,  // 用户手机或者邮箱验证类型（绑定手机还是邮箱，分别为关联宏）
        int accountCidType,  // 唯一标识类型，0 UID,1 用户名
        String accountCidValue, // 唯一标识值
        String authType  // 验证码类型，注册为auth_code['register']，重置密码为auth_code['retrieve_password']
    );

    public static native void register(
        String accountLoginName, // 手机号或者邮箱地址（用户名或者比特域名）
        String extra,  // 用于接收密码，注册时返回空字符串。第一步点击注册获取验证码,extra字段通过requestVerifyCode接口回调的字段传入，第二步，直接调用register接口，不传extra
        int verifyType,  // 用户手机或者邮箱验证类型（绑定手机还是邮箱，分别为关联宏）
        String authenticationCode, // 验证码
        String username, // 用户名
        INTLAccountProfile accountProfile, // 用于接收AccountProfile类型的数据,参看AccountProfile类
        String authType  // 点击注册按钮传入auth_code['register']，涉及注册类型的时候传入对应的宏auth_code['register']，否则传空字符串即可
    );

    public static native void cancelAccountDeletion();
    public static native void setAccountInfo(
        String accountLoginName, // 手机号或者邮箱地址（用户名或者比特域名）
        int accountType,  // 用户手机或者邮箱验证类型（绑定手机还是邮箱，分别为关联宏）
        String extra,  // 用于接收密码，注册时返回空字符串。第一步点击注册获取验证码,extra字段通过requestVerifyCode接口回调的字段传入，第二步，直接调用register接口，不传extra
        int areaCode,  // 国家区号
        String cellNumber // 手机号
    );
    public static native void queryRegisterStatus(
        String accountCidValue,
        int cidType,
        String accountLoginName,
        String username
    );
    public static native void clearSeCache();
    public static native void launchAccountUI(int windowWidth, String channel);
    /**
     * switchUser and logout both carry an isBind flag, which is forwarded unchanged to native
     * code.
     */
    public static native void switchUser(boolean isBind);
    public static native void resetGuest();

    public static native void queryUserInfo();
    public static native void logout(String sessionTokenValue, boolean isBind);
    /**
     * unbind identifies the channel by an int loginType, while bind uses a plugin name string.
     */
    public static native void unbind(int loginType, String sessionTokenValue, String traceInfo);
    public static native void queryVerifyCodeStatus(String verifyToken, int verifyType, String verifyAccountIndex, int accountCidType, String accountCidValue, String uid);
    /**
     * The last three parameters have no notes here. They are forwarded to native code in the
     * declared order, like the rest.
     */
    public static native void resetPassword(
        int accountType,  // 比特账号网络类型（手机或者邮箱，0,1）,关联宏
        String accountLoginName, // 手机号或者邮箱地址（用户名或者比特域名）
        String newPassword, // 新密码
        String authenticationCode, // 验证码
        int areaCode,  // 国家区号
        String cellNumber,
        String email,
        String extra
    );
}
