/*
 * Tests ParentalController against the platform server for a signed-in email session. The first
 * test requests an OTP for a parent's phone number, verifies it, binds the number, reads it back
 * and removes it. Each call's Result is awaited through TestPlatform.result. The server records
 * each request and exposes the last OTP it issued for a number, so the test can check what was
 * sent and use the real OTP. The second test shows that a missing or expired session, or an empty
 * phone number, ends in an error code.
 */
package com.zalsabex.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.TestPlatform;
import com.zalsabex.sdk.data.AuthToken;
import com.zalsabex.sdk.networking.model.JsonResp;
import com.ixtefen.android.model.Result;
import com.ixtefen.pay.android.GGErrorCode;
import com.ixtefen.pay.android.exception.InternalTaskException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import platform.server.PlatformServer;

/** The parent's phone number: OTP, verify, update, read and remove (job 4), and the session check before each. */
@RunWith(RobolectricTestRunner.class)
public class ParentalControllerTest {
    private static final String PHONE = "5551234";
    private PlatformServer server;
    private Activity activity;

    @Before
    public void setUp() {
        server = TestPlatform.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }


    /**
     * The error code inside the server response held by a Result; 0 means the server accepted the
     * call.
     */
    private static int code(Result<JsonResp> result) {
        return result.getValue().getErrorCode();
    }

    @Test
    public void phoneIsBoundAfterTheOtpAndRemoved() throws Exception {
        TestPlatform.loginByEmail();
        assertEquals(0, code(TestPlatform.<JsonResp>result(cb -> ParentalController.getBindInfoOTP(activity, PHONE, "sg", cb))));
        // The region was passed as "sg" and reaches the server upper-cased.
        assertEquals("SG", server.lastRequest("/oauth/parental/otp").get("region"));
        // The OTP request's User-agent header starts with okhttp, so it is sent through an OkHttp
        // client.
        assertTrue("the OTP request goes through DataDome's client",
                server.lastRequest("/oauth/parental/otp").get("header:User-agent").startsWith("okhttp"));
        // A wrong OTP is refused with ERROR_IN_PARAMS; the real one is only read from the server
        // after this.
        assertEquals(GGErrorCode.ERROR_IN_PARAMS.getCode().intValue(),
                code(TestPlatform.<JsonResp>result(cb -> ParentalController.verifyBindInfoOTP(activity, PHONE, "wrong", cb))));
        String otp = server.lastOtp(PHONE);
        assertEquals(0, code(TestPlatform.<JsonResp>result(cb -> ParentalController.verifyBindInfoOTP(activity, PHONE, otp, cb))));
        assertEquals(0, code(TestPlatform.<JsonResp>result(cb -> ParentalController.updateParentPhoneNum(activity, PHONE, otp, cb))));
        assertEquals(PHONE, TestPlatform.<JsonResp>result(cb -> ParentalController.retrievePhoneNum(activity, cb)).getValue().getData().getString("mobile_no"));
        assertEquals(0, code(TestPlatform.<JsonResp>result(cb -> ParentalController.removeBoundPhoneNum(activity, PHONE, otp, cb))));
        // Once the number is removed, mobile_no reads back as an empty string.
        assertEquals("", TestPlatform.<JsonResp>result(cb -> ParentalController.retrievePhoneNum(activity, cb)).getValue().getData().getString("mobile_no"));
    }

    @Test
    public void invalidSessionsAndEmptyArgumentsAreRefused() throws Exception {
        // With no current session, the call fails with GOP_ERROR_TOKEN and a TokenErrorException.
        Result<?> noSession = TestPlatform.<JsonResp>result(cb -> ParentalController.retrievePhoneNum(activity, cb));
        assertEquals(GGErrorCode.GOP_ERROR_TOKEN, noSession.getErrorCode());
        assertTrue(noSession.getException() instanceof InternalTaskException.TokenErrorException);

        GGLoginSession session = TestPlatform.loginByEmail();
        AuthToken expired = session.getTokenValue();
        // A timestamp of 1 lies far in the past, so the stored token counts as expired and the
        // call is refused as if no session existed.
        expired.setExpiryTimestamp(1);
        session.getCache().putToken(expired);
        assertEquals(GGErrorCode.GOP_ERROR_TOKEN, TestPlatform.<JsonResp>result(cb -> ParentalController.getBindInfoOTP(activity, PHONE, "sg", cb)).getErrorCode());
        // The token is still expired here, yet an empty phone number gives ERROR_IN_PARAMS, so the
        // argument is checked before the session.
        assertEquals(GGErrorCode.ERROR_IN_PARAMS, TestPlatform.<JsonResp>result(cb -> ParentalController.getBindInfoOTP(activity, "", "sg", cb)).getErrorCode());
    }
}
