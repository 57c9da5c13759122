// Stand-in for Google Play Games Services v2 (com.google.android.gms.games), a sign-in service no registry
// serves. Nobody is signed in at first. signIn() signs in the device's first Google account (AccountManager
// type "com.google"), and fails when the device has none. A signed-in player gets one-time server codes
// ("pgs:<player>:<nonce>") and a Recall session id that stays the same for the player and the app.
package com.google.android.gms.games;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class PlayGames {
    private static String signedInPlayer;

    private PlayGames() {
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        Context context = activity.getApplicationContext();
        return new GamesSignInClient() {
            @Override
            public Task<AuthenticationResult> isAuthenticated() {
                return Tasks.forResult(new AuthenticationResult(isSignedIn(context)));
            }

            @Override
            public Task<AuthenticationResult> signIn() {
                Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
                if (accounts.length == 0) {
                    signedInPlayer = null;
                    return Tasks.forException(new IllegalStateException("No Google account on this device"));
                }
                signedInPlayer = accounts[0].name;
                return Tasks.forResult(new AuthenticationResult(true));
            }

            @Override
            public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
                if (!isSignedIn(context)) {
                    return Tasks.forException(new IllegalStateException("Not signed in"));
                }
                return Tasks.forResult("pgs:" + signedInPlayer + ":" + UUID.randomUUID());
            }
        };
    }

    /** The player stays signed in while the device still has that account. */
    private static boolean isSignedIn(Context context) {
        if (signedInPlayer == null) return false;
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(signedInPlayer)) return true;
        }
        signedInPlayer = null;
        return false;
    }

    public static RecallClient getRecallClient(Activity activity) {
        String packageName = activity.getPackageName();
        return () -> !isSignedIn(activity)
                ? Tasks.forException(new IllegalStateException("Not signed in"))
                : Tasks.forResult(new RecallAccess(
                UUID.nameUUIDFromBytes((signedInPlayer + "/" + packageName).getBytes()).toString()));
    }
}
