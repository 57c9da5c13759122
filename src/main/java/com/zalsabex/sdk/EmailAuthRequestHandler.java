/*
 * Launches the email login activity for a request and turns its activity result into an
 * AuthClient.Result for the client. startAuth also switches the inherited platform mapping to web
 * mode with EMAIL as the fallback, which onActivityResult relies on when it sets the provider of a
 * returned token.
 */
package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Intent;

import com.zalsabex.sdk.data.TokenProvider;
import com.zalsabex.sdk.helper.BBLogger;
import com.ixtefen.pay.android.GGErrorCode;

public class EmailAuthRequestHandler extends AuthRequestHandler {
    protected EmailAuthRequestHandler(AuthClient client) {
        super(client);
    }

    @Override
    boolean startAuth(AuthClient.AuthClientRequest request) {
        if (request == null) {
            return false;
        }

        BBLogger.d("start email auth");

        Intent intent = new Intent();
        intent.setClass(client.getActivityLauncher().getContext(), EmailAuthActivity.class);
        intent.putExtra(EmailAuthActivity.REQUEST_INFO_INTENT_KEY, request);
        client.getActivityLauncher().startActivityForResult(intent, request.getRequestCode());

        // Set after launching so that onActivityResult maps platform 1 to the web provider and any
        // unlisted platform, such as 0, to EMAIL.
        defaultProvider = TokenProvider.EMAIL;
        isNative = false;

        return true;
    }

    @Override
    boolean onActivityResult(int requestCode, int resultCode, Intent data, AuthClient.AuthClientRequest token) {
        // A different request code returns false and leaves the result unconsumed.
        if (requestCode != token.getRequestCode()) {
            return false;
        }

        AuthClient.AuthClientRequest request = client.getPendingRequest();
        // A result whose auth id differs from the client's pending request is reported as
        // REQUEST_ID_MISMATCH, and its data is not read.
        if (!request.getAuthId().equals(token.getAuthId())) {
            onResult(AuthClient.Result.createErrorResult(request, GGErrorCode.REQUEST_ID_MISMATCH.getCode()));
            return true;
        }

        AuthClient.Result result = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            result = AuthClient.Result.createErrorResult(request, GGErrorCode.USER_CANCELLED.getCode());
        } else if (resultCode == Activity.RESULT_OK) {
            result = (AuthClient.Result) data.getSerializableExtra(EmailAuthActivity.RESULT_INTENT_KEY);
            result.token.setTokenProvider(getTokenProviderFromPlatform(result.token.getMainPlatform()));
        } else {
            result = AuthClient.Result.createErrorResult(request, GGErrorCode.UNKNOWN_ERROR.getCode());
        }
        onResult(result);
        return true;
    }

    private void onResult(AuthClient.Result result) {

        if (result != null) {
            BBLogger.d(result.toString());
        }

        if (result != null) {
            // A non-null result goes to the listener; a null one makes the client call tryHandler
            // instead.
            client.notifyListener(result);
        } else {
            client.tryHandler();
        }
    }
}
