/*
 * Tests two process-wide caches on the Robolectric application. AccountManagerHelper keeps the
 * guest uid as an account of the SDK's account type and the password in a fallback preferences
 * file. When the account's user data also holds a password, that one wins. PayCachePreference
 * remembers committed purchase tokens but skips the test SKU, and keeps transaction info per
 * account. It forgets its tokens once TIME_CREATED lies eight days back.
 */
package com.zalsabex.sdk.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.TestPlatform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The guest store (job 8) and the purchase-commit cache with its expiry (job 9). */
@RunWith(RobolectricTestRunner.class)
public class CachesTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestPlatform.start();
        context = RuntimeEnvironment.getApplication();
        // Both caches are process singletons: each test starts them on its own application.
        for (Class<?> type : new Class<?>[]{AccountManagerHelper.class, PayCachePreference.class}) {
            // The two classes name their singleton field differently, so the field name is picked
            // by class.
            Field instance = type.getDeclaredField(type == PayCachePreference.class ? "INSTANCE" : "sInstance");
            instance.setAccessible(true);
            // Static field, so the target object is null; clearing it makes the next getInstance
            // build a fresh instance.
            instance.set(null, null);
        }
    }

    @Test
    public void guestIsKeptInPreferencesAndAccountAndReset() {
        AccountManagerHelper helper = AccountManagerHelper.getInstance();
        helper.putGuestInfo(42, "pw");
        // The guest uid 42 becomes the account's name as the string "42".
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.ixtefen.msdk100001");
        assertEquals("42", accounts[0].name);
        assertEquals("42", GGPlatform.getGuestUid());
        assertEquals("pw", new SharedPrefStorage(context, "com.ixtefen.msdk.persist.fallback").load().get("guest_password"));

        // Giving the account a password that differs from the preferences shows which source load
        // prefers.
        AccountManager.get(context).setUserData(accounts[0], "guest_password", "account-pw");
        assertEquals("the account wins over the preferences", "account-pw", helper.load().get("guest_password"));

        // GGResetGuest is called with a null activity here and still clears the stored guest.
        GGPlatform.GGResetGuest(null);
        assertNull(GGPlatform.getGuestUid());
    }

    private static Purchase purchase(String sku, String token) throws Exception {
        // Builds a purchase from minimal JSON holding only the SKU and the purchase token.
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}", "sig");
    }

    @Test
    public void committedTokensAreRememberedUntilTheWindowExpires() throws Exception {
        PayCachePreference.cache(context, purchase("gold", "t1"));
        assertTrue(PayCachePreference.hit(context, purchase("gold", "t1")));
        assertFalse(PayCachePreference.hit(context, purchase("gold", "t2")));
        PayCachePreference.cache(context, purchase("android.test.purchased", "t3"));
        assertFalse("test SKUs are never cached", PayCachePreference.hit(context, purchase("android.test.purchased", "t3")));
        PayCachePreference.getInstance().saveTransactionInfo("acc", "SG", "SGD");
        assertEquals("SGD", PayCachePreference.getInstance().getTransactionInfo("acc").currency);
        // An unknown account gives transaction info with an empty currency rather than null.
        assertEquals("", PayCachePreference.getInstance().getTransactionInfo("other").currency);

        // Clears both singletons again so the pay cache reloads from the preferences written below
        // instead of keeping its state in memory.
        setUp();
        // 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms before now.
        long eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000;
        // Writes an expired window holding t1, so only the window's age decides whether hit finds
        // it.
        context.getSharedPreferences("com.ixtefen.android.msdk.PayCachePreference", Context.MODE_PRIVATE).edit()
                .putLong("TIME_CREATED", eightDaysAgo).putString("COMMIT_CACHE", "[\"t1\"]").commit();
        assertFalse("an expired window forgets its tokens", PayCachePreference.hit(context, purchase("gold", "t1")));
    }
}
