/*
 * Tests email login as the game drives it through GGPlatform.login from a plain Robolectric
 * activity. Each login sets a current email session, and the facade starts EmailAuthActivity for a
 * result. The test then hands that page's web view a redirect URL, waits for the page to finish
 * and passes its result back through GGPlatform.handleActivityResult. The login callback writes
 * into the shared fields code and opened, which each test then checks. The cases are a successful
 * code exchange, a valid session reopening without a page, error redirects, a code used twice and
 * a provider with no login page.
 */
package com.zalsabex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalsabex.sdk.data.TokenProvider;
import com.ixtefen.msdk.R;
import com.ixtefen.pay.android.GGErrorCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Email login through the platform facade, as the game's activity drives it (job 1, job 11). */
@RunWith(RobolectricTestRunner.class)
public class EmailLoginTest {
    private Activity game;
    /**
     * One-element array so the callback lambda can store the error code; -1 means no callback has
     * arrived yet.
     */
    private final int[] code = {-1};
    private GGLoginSession opened;
    /**
     * The redirect the sign-in page gave after the last typed email, kept so a later login can
     * send the same code again.
     */
    private String signedIn;

    @Before
    public void setUp() {
        // Clears the current session and points the SDK at the platform server, so logins from
        // earlier tests do not carry over.
        TestPlatform.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Logs in, lets the login page go to the redirect URL (without one, the page's own after an email is typed
     * in), and hands its result back as the game does.
     */
    private EmailAuthActivity loginAndRedirect(GGLoginSession.SessionProvider provider, String redirect) throws Exception {
        // Reset here so that a callback that never arrives reads as -1 rather than as the previous
        // step's code.
        code[0] = -1;
        GGLoginSession.setCurrentSession(new GGLoginSession(provider));
        GGPlatform.login(game, (session, errorCode) -> {
            opened = session;
            code[0] = errorCode;
        });
        // Null means the facade started no page, as for a provider it has no page for; the caller
        // then gets null and only the callback's code.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        if (started == null) return null;
        EmailAuthActivity page = Robolectric.buildActivity(EmailAuthActivity.class, started.intent).setup().get();
        WebView webView = page.findViewById(R.id.wv_email_auth);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // With no redirect given, asks the sign-in page which address it would send the web view
        // to once the email is typed, and keeps that address in signedIn too.
        if (redirect == null) redirect = signedIn = TestPlatform.signIn(shadowOf(webView).getLastLoadedUrl(), "player@example.com");
        // True means the client takes over the redirect instead of letting the web view load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, redirect));
        // The page's result is read only after it finishes, so the main looper runs until then.
        TestPlatform.until(page::isFinishing);
        ShadowActivity shadow = shadowOf(page);
        // Passes the page's result back with the request code the facade used, as the game's
        // onActivityResult would.
        GGPlatform.handleActivityResult(game, started.requestCode, shadow.getResultCode(), shadow.getResultIntent());
        return page;
    }

    @Test
    public void signInPageCodeOpensTheSession() throws Exception {
        loginAndRedirect(GGLoginSession.SessionProvider.EMAIL, null);
        assertTrue(signedIn.startsWith("gop100001://auth/?code="));
        assertEquals(GGErrorCode.SUCCESS.getCode().intValue(), code[0]);
        assertTrue(GGLoginSession.checkSessionValidity(opened));
        assertEquals(TokenProvider.EMAIL, opened.getTokenValue().getTokenProvider());

        // With a valid current session, a second login calls back with 0 at once and starts no
        // page, which the next lines check.
        code[0] = -1;
        GGPlatform.login(game, (session, errorCode) -> code[0] = errorCode);
        assertEquals("a valid session opens at once", 0, code[0]);
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void deniedOtherErrorsAndReusedCodesEndTheLogin() throws Exception {
        // An access_denied redirect maps to USER_CANCELLED and leaves no valid session in opened.
        loginAndRedirect(GGLoginSession.SessionProvider.EMAIL, "gop100001://auth/?error=access_denied");
        assertEquals(GGErrorCode.USER_CANCELLED.getCode().intValue(), code[0]);
        assertFalse(GGLoginSession.checkSessionValidity(opened));

        EmailAuthActivity page = loginAndRedirect(GGLoginSession.SessionProvider.EMAIL, "gop100001://auth/?error=server_error");
        assertTrue("the page closes on any error", page.isFinishing());
        assertEquals(GGErrorCode.USER_CANCELLED.getCode().intValue(), code[0]);

        // A successful login followed by removeInvalidToken makes the next login open the page
        // again; replaying the saved redirect then sends the same code a second time.
        loginAndRedirect(GGLoginSession.SessionProvider.EMAIL, null);
        assertEquals(0, code[0]);
        GGLoginSession.removeInvalidToken();
        loginAndRedirect(GGLoginSession.SessionProvider.EMAIL, signedIn);
        assertFalse("a used code is refused", GGLoginSession.checkSessionValidity(opened));
    }

    @Test
    public void platformWithoutHandlerIsUnsupported() throws Exception {
        // FACEBOOK has no page here, so nothing is started and the callback reports
        // UNSUPPORTED_API.
        assertNull(loginAndRedirect(GGLoginSession.SessionProvider.FACEBOOK, null));
        assertEquals(GGErrorCode.UNSUPPORTED_API.getCode().intValue(), code[0]);
    }
}
