/*
 * Logs in a guest account in one or two server calls. startAuth reads the guest store; a stored
 * uid goes straight to grantToken, and without one a new account is registered with a random
 * password, saved, then granted. grantToken turns the grant response into an AuthToken and reports
 * through AuthClient.notifyListener. Both calls answer asynchronously, so startAuth returns true
 * before any result arrives.
 */
package com.zalsabex.sdk;

import android.text.TextUtils;

import com.zalsabex.sdk.cache.AccountManagerHelper;
import com.zalsabex.sdk.data.AuthToken;
import com.zalsabex.sdk.data.GuestAccountRegInfo;
import com.zalsabex.sdk.data.TokenProvider;
import com.zalsabex.sdk.helper.BBLogger;
import com.zalsabex.sdk.networking.model.ExchangeTokenResp;
import com.zalsabex.sdk.networking.service.AuthService;
import com.zalsabex.sdk.request.ResponseType;
import com.ixtefen.pay.android.GGErrorCode;

import java.util.Map;
import java.util.UUID;

/**
 * Guest login: the device's guest account is registered once (its uid and password kept in the guest
 * store), then a token is granted for it on every login.
 */
public class GuestAuthRequestHandler extends AuthRequestHandler {

    protected GuestAuthRequestHandler(AuthClient client) {
        super(client);
        this.defaultProvider = TokenProvider.GUEST;
    }

    @Override
    boolean startAuth(AuthClient.AuthClientRequest request) {
        // Returning false makes AuthClient.tryHandler move on, and with no other handler it
        // reports UNSUPPORTED_API.
        if (request == null) {
            return false;
        }
        AccountManagerHelper store = AccountManagerHelper.getInstance();
        Map<String, String> guest = store.load();
        String uid = guest.get(store.getGuestUidKey());
        if (!TextUtils.isEmpty(uid)) {
            // The stored uid must be a decimal number, because Long.parseLong throws on any other
            // text.
            grantToken(request, Long.parseLong(uid), guest.get(store.getGuestPasswordKey()));
            return true;
        }

        BBLogger.d("register guest");
        GuestAccountRegInfo info = new GuestAccountRegInfo();
        // A UUID string has 36 characters; removing its four hyphens leaves a 32-character hex
        // password.
        info.password = UUID.randomUUID().toString().replace("-", "");
        info.app_id = request.getApplicationId();
        info.source = String.valueOf(GGPlatform.getChannelSource());
        info.app_key = request.getApplicationKey();
        AuthService.registerGuest(info, json -> {
            // optLong gives 0 for a missing uid, so a null response becomes NETWORK_EXCEPTION and
            // a response without a uid becomes ERROR.
            long newUid = json == null ? 0 : json.optLong("uid");
            if (newUid == 0) {
                client.notifyListener(AuthClient.Result.createErrorResult(request, json == null
                        ? GGErrorCode.NETWORK_EXCEPTION.getCode() : GGErrorCode.ERROR.getCode()));
                return;
            }
            // The account is saved before the grant, so if the grant fails the next login reuses
            // this uid instead of registering again.
            store.putGuestInfo(newUid, info.password);
            grantToken(request, newUid, info.password);
        });
        return true;
    }

    private void grantToken(AuthClient.AuthClientRequest request, long uid, String password) {
        AuthService.grantGuestToken(uid, password, ResponseType.TOKEN, request.getApplicationId(), json -> {
            if (json == null) {
                client.notifyListener(AuthClient.Result.createErrorResult(request, GGErrorCode.NETWORK_EXCEPTION.getCode()));
                return;
            }
            ExchangeTokenResp resp = ExchangeTokenResp.parse(json.toString());
            // The server's own error code is passed to the listener unchanged.
            if (resp.isFailure()) {
                client.notifyListener(AuthClient.Result.createErrorResult(request, resp.getErrorCode()));
                return;
            }
            AuthToken token = new AuthToken(resp.getAccessToken(), getTokenProviderFromPlatform(resp.getPlatform()),
                    resp.getPlatform());
            // optString returns an empty string when the response has no refresh_token.
            token.setRefreshToken(json.optString("refresh_token"));
            token.setExpiryTimestamp(resp.getExpireTime());
            // createTokenResult also writes the openId into the token.
            client.notifyListener(AuthClient.Result.createTokenResult(request, token, resp.getOpenId(), resp.getPlatform()));
        });
    }
}
