/*
 * Tests how server JSON becomes models and GGErrorCode values, and how
 * BillingService.getProductItems filters a catalogue set on the platform server. BaseResp maps a
 * result of 0 to 0 and known error strings to their codes; error_other gives UNKNOWN_ERROR.
 * error_token also removes the current session's token. ExchangeTokenResp gives
 * NETWORK_RESPONSE_PARSE_FAIL for a body that is not JSON and its own codes for a ban, an invalid
 * grant and other errors. PaymentEligibility, RecallTokenResponse and SaveTokenResponse parsing is
 * covered too.
 */
package com.zalsabex.sdk.networking.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;
import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.TestPlatform;
import com.zalsabex.sdk.networking.service.AuthService;
import com.zalsabex.sdk.networking.service.BillingService;
import com.ixtefen.pay.android.GGErrorCode;
import com.ixtefen.pay.android.GGPayRequest;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.exception.InternalTaskException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import platform.server.PlatformServer;

/** Server JSON to models and error codes (job 10), and the catalogue filtering of the billing service. */
@RunWith(RobolectricTestRunner.class)
public class ResponseParsingTest {
    private PlatformServer server;

    @Before
    public void setUp() {
        server = TestPlatform.start();
    }

    /**
     * Feeds one JSON body through populateStatusCode and returns the code it set, so each mapping
     * is a one-line check.
     */
    private static int status(String json) throws Exception {
        BaseResp resp = new BaseResp();
        resp.populateStatusCode(new JSONObject(json));
        return resp.getErrorCode();
    }

    @Test
    public void errorStringsMapToErrorCodes() throws Exception {
        assertEquals(0, status("{\"result\":0}"));
        assertEquals(GGErrorCode.ERROR_IN_PARAMS.getCode().intValue(), status("{\"error\":\"error_params\"}"));
        assertEquals(GGErrorCode.GOP_ERROR_SCOPE.getCode().intValue(), status("{\"error\":\"error_scope\"}"));
        assertEquals(GGErrorCode.GOP_ERROR_SERVER.getCode().intValue(), status("{\"error\":\"server_error\"}"));
        assertEquals(GGErrorCode.UNKNOWN_ERROR.getCode().intValue(), status("{\"error\":\"error_other\"}"));
        // toGGErrorCode turns an integer back into its enum; a number with no match, such as 999,
        // gives UNKNOWN_ERROR.
        assertEquals(GGErrorCode.GOP_ERROR_TOKEN, BaseResp.toGGErrorCode(GGErrorCode.GOP_ERROR_TOKEN.getCode()));
        assertEquals(GGErrorCode.UNKNOWN_ERROR, BaseResp.toGGErrorCode(999));

        // The error_token case needs a current session, because that mapping also removes the
        // session's token.
        GGLoginSession session = TestPlatform.loginByEmail();
        assertEquals(GGErrorCode.GOP_ERROR_TOKEN.getCode().intValue(), status("{\"error\":\"error_token\"}"));
        assertNull("error_token removes the refused token", session.getTokenValue());

        // An empty body and an HTML body both give the parse-failure code instead of throwing.
        assertEquals(GGErrorCode.NETWORK_RESPONSE_PARSE_FAIL.getCode().intValue(), ExchangeTokenResp.parse("").getErrorCode());
        assertEquals(GGErrorCode.NETWORK_RESPONSE_PARSE_FAIL.getCode().intValue(), ExchangeTokenResp.parse("<html>").getErrorCode());
        assertEquals(GGErrorCode.ERROR_USER_BANNED.getCode().intValue(), ExchangeTokenResp.parse("{\"error\":\"error_user_ban\"}").getErrorCode());
        assertEquals(GGErrorCode.ACCESS_TOKEN_INVALID_GRANT.getCode().intValue(), ExchangeTokenResp.parse("{\"error\":\"invalid_grant\"}").getErrorCode());
        assertEquals(GGErrorCode.ACCESS_TOKEN_EXCHANGE_FAILED.getCode().intValue(), ExchangeTokenResp.parse("{\"error\":\"x\"}").getErrorCode());
        // A successful body with expiry_time 9 and platform 14 exposes both numbers through
        // getters.
        ExchangeTokenResp ok = ExchangeTokenResp.parse("{\"open_id\":\"o\",\"access_token\":\"a\",\"expiry_time\":9,\"platform\":14}");
        assertEquals(14, ok.getPlatform());
        assertEquals(9, ok.getExpireTime());
    }

    @Test
    public void modelsAreParsed() throws Exception {
        // A SKU holding only a product id and a currency is enough for PaymentEligibility.parse.
        SkuDetails sku = new SkuDetails("{\"productId\":\"gold\",\"price_currency_code\":\"EUR\"}");
        PaymentEligibility refused = PaymentEligibility.parse(
                "{\"result\":0,\"eligibility\":false,\"eligibility_reason\":\"local_currency_ban\"}", sku);
        assertFalse(refused.eligible);
        // The reason local_currency_ban maps to ERROR_REASON_CURRENCY_BAN, with eligible false.
        assertEquals(PaymentEligibility.ERROR_REASON_CURRENCY_BAN, refused.reason);
        try {
            // Malformed JSON is reported as InternalTaskException.JsonSerializationException.
            PaymentEligibility.parse("{", sku);
            fail();
        } catch (InternalTaskException.JsonSerializationException expected) {
        }

        // A body with error_token counts as an error, and a body with one token entry yields one
        // token.
        assertTrue(RecallTokenResponse.parse(new JSONObject("{\"error\":\"error_token\"}")).hasError());
        assertEquals(1, RecallTokenResponse.parse(new JSONObject("{\"tokens\":[{\"open_id\":\"o\"}]}")).getTokens().size());
        try {
            // The server has no token for this key, so the task faults and await rethrows its
            // IllegalStateException.
            TestPlatform.await(AuthService.recallPGSSessionToken("unknown"));
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("No token found", expected.getMessage());
        }
        // SaveTokenResponse is read with Gson; result 0 counts as success, and result 1 with an
        // error string as failure.
        assertTrue(new Gson().fromJson("{\"result\":0}", SaveTokenResponse.class).isSuccess());
        assertTrue(new Gson().fromJson("{\"result\":1,\"error\":\"e\"}", SaveTokenResponse.class).isFailure());
    }

    @Test
    public void catalogueIsPricedAndFiltered() throws Exception {
        TestPlatform.loginByEmail();
        // One channel with an ordinary item p1 and an item p2 tied to rebate card 7, plus a promo
        // of 10 bonus points on all items.
        server.setCatalogue(new JSONObject("{\"app\":{\"point_name\":\"Gold\",\"point_icon\":\"i\"},"
                + "\"promos\":[{\"id\":1,\"app_point_bonus\":10,\"is_on_all_items\":true}],"
                + "\"channels\":[{\"id\":\"201069\",\"info\":{\"name\":\"Google\"},\"items\":["
                + "{\"id\":\"p1\",\"name\":\"100 Gold\",\"app_point_amount\":100,\"price\":\"1.00\"},"
                + "{\"id\":\"p2\",\"name\":\"Card\",\"app_point_amount\":50,\"rebate_card_id\":7}]}],"
                + "\"rebates\":[{\"id\":7,\"name\":\"Weekly card\",\"valid_to_purchase\":true}]}"));
        // The sixth argument is null here, which asks for no rebate items, so only p1 of the two
        // items is returned.
        GGPayRequest noRebate = new GGPayRequest(new GGPayRequest.ClientPaymentRequest(2, 1, 2, "en", "SG", null, null, false));
        List<GGPayment.PaymentChannel> normal = TestPlatform.await(BillingService.getProductItems(
                org.robolectric.RuntimeEnvironment.getApplication(), noRebate, new java.util.HashMap<>())).getChannels();
        assertEquals(1, normal.get(0).getItems().size());
        GGPayment.Denomination gold = normal.get(0).getDenomination("p1");
        // p1's total bonus is the promo's 10 points, since the promo applies to all items.
        assertEquals(10, gold.totalBonus);

        // -1L in the same place asks for rebate items; item_ids narrows the result to p2, which
        // carries the rebate's name.
        GGPayRequest rebates = new GGPayRequest(new GGPayRequest.ClientPaymentRequest(2, 1, 2, "en", "SG", -1L, null, false));
        List<GGPayment.PaymentChannel> asked = TestPlatform.await(BillingService.getProductItems(
                org.robolectric.RuntimeEnvironment.getApplication(), rebates, new java.util.HashMap<>(java.util.Map.of("item_ids", "p2")))).getChannels();
        assertEquals("Weekly card", asked.get(0).getDenomination("p2").getName());
        assertEquals("only the asked item", 1, asked.get(0).getItems().size());
    }
}
