/*
 * Runs the Play Games login and the Play Games token save, recall and restore under Robolectric,
 * with Robolectric's AccountManager holding the device's Google accounts. Each test starts
 * TestPlatform and builds a fresh activity first. The login test sets the current session to the
 * Play Games provider before each GGPlatform.login. The restore test clears the current session,
 * so only the recalled token can rebuild it.
 */
package com.zalsabex.sdk.pgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.TestPlatform;
import com.zalsabex.sdk.data.TokenProvider;
import com.zalsabex.sdk.networking.model.RecallToken;
import com.zalsabex.sdk.networking.model.RecallTokenResponse;
import com.zalsabex.sdk.networking.model.SaveTokenResponse;
import com.ixtefen.android.model.Result;
import com.ixtefen.pay.android.GGErrorCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** Play Games login (job 2) and the Play Games session save, recall and restore (job 3). */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    private Activity activity;

    @Before
    public void setUp() {
        TestPlatform.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Adds an account of type com.google to Robolectric's AccountManager; the login test shows
     * that Play Games login fails with ERROR without one and succeeds with it.
     */
    private static void addGoogleAccount() {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("player@example.com", "com.google"));
    }

    /**
     * Marks the current session as Play Games so GGPlatform.login takes that path, then waits
     * until the callback has stored its error code and returns it; the AtomicReference carries the
     * code out of the lambda.
     */
    private int login() {
        AtomicReference<Integer> code = new AtomicReference<>();
        GGLoginSession.setCurrentSession(new GGLoginSession(GGLoginSession.SessionProvider.PLAY_GAMES));
        GGPlatform.login(activity, (session, errorCode) -> code.set(errorCode));
        TestPlatform.until(() -> code.get() != null);
        return code.get();
    }

    @Test
    public void loginNeedsASignedInPlayer() {
        assertEquals(GGErrorCode.ERROR.getCode().intValue(), login());
        addGoogleAccount();
        assertEquals(0, login());
        GGLoginSession session = GGLoginSession.getCurrentSession();
        assertEquals(TokenProvider.PLAY_GAMES, session.getTokenValue().getTokenProvider());
        assertTrue(GGLoginSession.checkSessionValidity(session));
    }


    @Test
    public void sessionIsSavedRecalledAndRestored() throws Exception {
        addGoogleAccount();
        // An account alone is not enough: with no SDK login yet, save answers USER_CANCELLED.
        Result<SaveTokenResponse> noSession = TestPlatform.result(cb -> PlayGamesService.save(activity, cb));
        assertEquals(GGErrorCode.USER_CANCELLED, noSession.getErrorCode());

        String openId = TestPlatform.loginByEmail().getOpenId();
        assertTrue(TestPlatform.<SaveTokenResponse>result(cb -> PlayGamesService.save(activity, cb)).getValue().isSuccess());
        Result<RecallTokenResponse> recalled = TestPlatform.result(cb -> PlayGamesService.recall(activity, cb));
        RecallToken token = recalled.getValue().getTokens().get(0);
        assertEquals(openId, token.getOpenId());

        GGLoginSession.setCurrentSession(null);
        AtomicReference<GGLoginSession> restored = new AtomicReference<>();
        // restored is read right after this call without waiting, so the callback must run before
        // restoreToken returns.
        PlayGamesService.restoreToken(activity, token, (session, errorCode) -> restored.set(session));
        assertEquals(openId, restored.get().getOpenId());
        assertTrue(GGLoginSession.checkSessionValidity(restored.get()));
    }
}
