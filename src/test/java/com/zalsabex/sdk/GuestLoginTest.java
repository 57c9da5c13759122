/*
 * Tests guest login through the facade from one activity. The first login registers a guest and
 * stores its uid, and a second login after the token is dropped reuses that uid and open id.
 * GGResetGuest then clears both the stored guest and the current session. The AccountManagerHelper
 * singleton is cleared by reflection first, so a guest left in it by another test is not reused.
 */
package com.zalsabex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.zalsabex.sdk.cache.AccountManagerHelper;
import com.zalsabex.sdk.data.TokenProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicReference;

/** Guest login through the platform facade: registered once, reused, reset. */
@RunWith(RobolectricTestRunner.class)
public class GuestLoginTest {

    @Test
    public void guestIsRegisteredOnceReusedAndReset() {
        TestPlatform.start();
        ReflectionHelpers.setStaticField(AccountManagerHelper.class, "sInstance", null);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        GGLoginSession first = login(game);
        String uid = GGPlatform.getGuestUid();
        assertNotNull("the registered guest is stored", uid);
        assertEquals(TokenProvider.GUEST, first.getTokenValue().getTokenProvider());

        // Drops the token so the second login has to sign in again with the stored guest instead
        // of returning the open session.
        GGLoginSession.removeInvalidToken();
        GGLoginSession second = login(game);
        assertEquals("the stored guest is reused", uid, GGPlatform.getGuestUid());
        assertEquals(first.getOpenId(), second.getOpenId());

        GGPlatform.GGResetGuest(game);
        assertNull(GGPlatform.getGuestUid());
        assertNull(GGLoginSession.getCurrentSession());
    }

    /**
     * Sets a fresh guest session as current, logs in and runs the main looper until the callback
     * stores a code, which must be 0.
     */
    private static GGLoginSession login(Activity game) {
        AtomicReference<Integer> code = new AtomicReference<>();
        GGLoginSession.setCurrentSession(new GGLoginSession(GGLoginSession.SessionProvider.GUEST));
        GGPlatform.login(game, (session, errorCode) -> code.set(errorCode));
        // Guest login calls back asynchronously, so the main looper runs until the callback has
        // stored a code.
        TestPlatform.until(() -> code.get() != null);
        assertEquals(0, code.get().intValue());
        return GGLoginSession.getCurrentSession();
    }
}
