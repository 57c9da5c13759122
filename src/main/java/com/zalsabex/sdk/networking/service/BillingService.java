/*
 * Wraps the billing, rebate and payment-event HTTP endpoints as static calls, and every request is
 * signed with the current login session's application key. Most methods run a blocking
 * executeStringSync inside a Bolts background task. A continuation on the background executor then
 * turns a faulted or null result into IOException and a timed-out result into TimeoutException,
 * and otherwise parses the body into a typed response model. redeemRebateCard instead reports
 * through a callback, and checkPaymentEligibility parses inside the same callable. getProductItems
 * can chain a second, rebate-options request and copy rebate names onto the returned items.
 */
package com.zalsabex.sdk.networking.service;

import android.content.Context;

import bolts.Continuation;
import bolts.Task;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.data.AuthToken;
import com.zalsabex.sdk.networking.HttpRequestTask;
import com.zalsabex.sdk.networking.model.AppItemsResp;
import com.zalsabex.sdk.networking.model.ChannelsResp;
import com.zalsabex.sdk.networking.model.CommitReq;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.zalsabex.sdk.networking.model.EventCancelResp;
import com.zalsabex.sdk.networking.model.EventInitResp;
import com.zalsabex.sdk.networking.model.EventPricingResp;
import com.zalsabex.sdk.networking.model.LessIsMoreEventsResp;
import com.zalsabex.sdk.networking.model.PaymentEligibility;
import com.zalsabex.sdk.networking.model.RebatesResp;
import com.ixtefen.pay.android.GGErrorCode;
import com.ixtefen.pay.android.GGPayRequest;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.data.GGRebateOptionsRequest;
import com.ixtefen.pay.android.data.PaymentEligibilityReqParams;
import com.ixtefen.pay.android.helper.NetworkUtils;
import com.ixtefen.pay.android.ndk.RebateOptionItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

/**
 * All members are static, and each request reads its signing key from
 * GGLoginSession.getCurrentSession() at call time, so a session must be current before any method
 * here runs.
 */
public class BillingService {

  /**
   * Nothing is returned, so the caller learns the outcome only through the StringCallback handed
   * to the request.
   */
  public static void redeemRebateCard(HttpRequestTask.StringCallback callback, Map<String, String> params) {
    HttpRequestTask requestTask = new HttpRequestTask(HttpRequestTask.RequestType.POST, params, callback);

    requestTask
        .setSignatureKey(getSignatureKey())
        .executeParallel(SDKConstants.getRedeemURL());
  }

  //commitGooglePayment
  public static Task<CommitResp> commitGooglePayment(final Context context, final Purchase purchase,
      final int pluginChannelId, final int amount, final String currency) {

    // The purchase, channel id, amount and currency are turned into POST params on the calling
    // thread, before the background task starts.
    final Map<String, String> params = CommitReq.toParams(purchase, pluginChannelId, amount, currency);

    // Any exception thrown while running the request faults this task, and the continuation below
    // turns that into a plain IOException.
    return Task.callInBackground(new Callable<HttpRequestTask.StringResult>() {
      @Override
      public HttpRequestTask.StringResult call() {
        return new HttpRequestTask(HttpRequestTask.RequestType.POST, params)
            .setSignatureKey(getSignatureKey())
            .executeStringSync(SDKConstants.getGoogleCommitPayUrl());
      }
    }).continueWith(new Continuation<HttpRequestTask.StringResult, CommitResp>() {
      @Override
      public CommitResp then(Task<HttpRequestTask.StringResult> task) throws Exception {
        // continueWith runs even when the first task faulted, so the fault has to be checked here;
        // the original exception is replaced by IOException, and a null result is handled the same
        // way.
        if (task.isFaulted() || task.getResult() == null) {
          throw new IOException();
        }
        HttpRequestTask.StringResult result = task.getResult();

        // Timeout is checked before parsing, so a caller can tell a timeout (TimeoutException)
        // from a failed request (IOException) by the faulted task's error.
        if (result.hasTimedOut) {
          throw new TimeoutException();
        }

        return CommitResp.parse(result.response);
      }
    }, Task.BACKGROUND_EXECUTOR);
  }

  //checkPaymentEligibility
  public static Task<PaymentEligibility> checkPaymentEligibility(final AuthToken token, final String locale,
      final SkuDetails skuDetails, final GGPayRequest request, final Integer pluginChannelId) {
    // Everything runs in one callable with no continuation, so exceptions from building params,
    // sending or parsing fault the returned task as they are, not mapped to IOException.
    return Task.callInBackground(new Callable<PaymentEligibility>() {
      @Override
      public PaymentEligibility call() throws Exception {
        // The auth token, open id and main platform come from the passed token, not from the
        // current session; only the signing key comes from the session.
        Map<String, String> queryParams = PaymentEligibilityReqParams
            .buildParams(token.getAuthToken(), token.getOpenId(), token.getMainPlatform(), locale,
                pluginChannelId, skuDetails, request);

        HttpRequestTask.StringResult stringResult = new HttpRequestTask(HttpRequestTask.RequestType.GET, queryParams)
            .setSignatureKey(getSignatureKey())
            .executeStringSync(SDKConstants.getGooglePayEligibilityUrl());

        if (stringResult.hasTimedOut) {
          throw new TimeoutException();
        }

        return PaymentEligibility.parse(stringResult.response, skuDetails);
      }
    });
  }

  /**
   * GET to the payment-items URL with the caller's params, using the same fault, null and timeout
   * mapping as commitGooglePayment.
   */
  public static Task<AppItemsResp> getPaymentAppItems(final Map<String, String> params) {


    return Task.callInBackground(new Callable<HttpRequestTask.StringResult>() {
      @Override
      public HttpRequestTask.StringResult call() {
        return new HttpRequestTask(HttpRequestTask.RequestType.GET, params)
            .setSignatureKey(getSignatureKey())
            .executeStringSync(SDKConstants.getPaymentItems());
      }
    }).continueWith(new Continuation<HttpRequestTask.StringResult, AppItemsResp>() {
      @Override
      public AppItemsResp then(Task<HttpRequestTask.StringResult> task) throws Exception {
        if (task.isFaulted() || task.getResult() == null) {
          throw new IOException();
        }
        HttpRequestTask.StringResult result = task.getResult();

        if (result.hasTimedOut) {
          throw new TimeoutException();
        }

        AppItemsResp appItems = AppItemsResp.parse(result.response);

        return appItems;
      }
    }, Task.BACKGROUND_EXECUTOR);
  }

  /**
   * GET to the rebate-options URL with caller-built params; getProductItems sends to the same URL
   * with params it builds from the session.
   */
  public static Task<RebatesResp> getPaymentRebates(final Map<String, String> params) {
    return Task.callInBackground(new Callable<HttpRequestTask.StringResult>() {
      @Override
      public HttpRequestTask.StringResult call() {
        return new HttpRequestTask(HttpRequestTask.RequestType.GET, params)
            .setSignatureKey(getSignatureKey())
            .executeStringSync(SDKConstants.getRebateOptionsUrl());
      }
    }).continueWith(new Continuation<HttpRequestTask.StringResult, RebatesResp>() {
      @Override
      public RebatesResp then(Task<HttpRequestTask.StringResult> task) throws Exception {
        if (task.isFaulted() || task.getResult() == null) {
          throw new IOException();
        }
        HttpRequestTask.StringResult result = task.getResult();
        if (result.hasTimedOut) {
          throw new TimeoutException();
        }

        return RebatesResp.parse(result.response);
      }
    }, Task.BACKGROUND_EXECUTOR);
  }

  /**
   * Returns channels just as parsed, with none of the rebate lookup or channel filtering that
   * getProductItems applies.
   */
  public static Task<ChannelsResp> getPaymentChannels(final Map<String, String> params) {
    return Task.callInBackground(new Callable<HttpRequestTask.StringResult>() {
      @Override
      public HttpRequestTask.StringResult call() {
        return new HttpRequestTask(HttpRequestTask.RequestType.GET, params)
            .setSignatureKey(getSignatureKey())
            .executeStringSync(SDKConstants.getChannelsGetUrl());
      }
    }).continueWith(new Continuation<HttpRequestTask.StringResult, ChannelsResp>() {
      @Override
      public ChannelsResp then(Task<HttpRequestTask.StringResult> task) throws Exception {
        if (task.isFaulted() || task.getResult() == null) {
          throw new IOException();
        }
        HttpRequestTask.StringResult result = task.getResult();
        if (result.hasTimedOut) {
          throw new TimeoutException();
        }

        return ChannelsResp.parse(result.response);
      }
    }, Task.BACKGROUND_EXECUTOR);
  }

  /**
   * POST to the pay-event cancel URL, with the usual mapping of faults, nulls and timeouts to
   * exceptions.
   */
  public static Task<EventCancelResp> payEventCancel(final Map<String, String> params) {
    return Task.callInBackground(new Callable<HttpRequestTask.StringResult>() {
      @Override
      public HttpRequestTask.StringResult call() {
        return new HttpRequestTask(HttpRequestTask.RequestType.POST, params)
            .setSignatureKey(getSignatureKey())
            .executeStringSync(SDKConstants.getPayEventCancel());
      }
    }).continueWith(new Continuation<HttpRequestTask.StringResult, EventCancelResp>() {
      @Override
      public EventCancelResp then(Task<HttpRequestTask.StringResult> task) throws Exception {
        if (task.isFaulted() || task.getResult() == null) {
          throw new IOException();
        }
        HttpRequestTask.StringResult result = task.getResult();
        if (result.hasTimedOut) {
          throw new TimeoutException();
        }

        return EventCancelResp.parse(result.response);
      }
    }, Task.BACKGROUND_EXECUTOR);
  }

  /**
   * POST to the pay-event init URL, with the same error mapping as payEventCancel.
   */
  public static Task<EventInitResp> payEventInit(final Map<String, String> params) {
    return Task.callInBackground(new Callable<HttpRequestTask.StringResult>() {
      @Override
      public HttpRequestTask.StringResult call() {
        return new HttpRequestTask(HttpRequestTask.RequestType.POST, params)
            .setSignatureKey(getSignatureKey())
            .executeStringSync(SDKConstants.getPayEventInit());
      }
    }).continueWith(new Continuation<HttpRequestTask.StringResult, EventInitResp>() {
      @Override
      public EventInitResp then(Task<HttpRequestTask.StringResult> task) throws Exception {
        if (task.isFaulted() || task.getResult() == null) {
          throw new IOException();
        }
        HttpRequestTask.StringResult result = task.getResult();
        if (result.hasTimedOut) {
          throw new TimeoutException();
        }

        return EventInitResp.parse(result.response);
      }
    }, Task.BACKGROUND_EXECUTOR);
  }

  /**
   * GET to the event-pricing URL; the parsed EventPricingResp is returned without further changes.
   */
  public static Task<EventPricingResp> getEventPricing(final Map<String, String> params) {
    return Task.callInBackground(new Callable<HttpRequestTask.StringResult>() {
      @Override
      public HttpRequestTask.StringResult call() {
        return new HttpRequestTask(HttpRequestTask.RequestType.GET, params)
            .setSignatureKey(getSignatureKey())
            .executeStringSync(SDKConstants.getEventPricing());
      }
    }).continueWith(new Continuation<HttpRequestTask.StringResult, EventPricingResp>() {
      @Override
      public EventPricingResp then(Task<HttpRequestTask.StringResult> task) throws Exception {
        if (task.isFaulted() || task.getResult() == null) {
          throw new IOException();
        }
        HttpRequestTask.StringResult result = task.getResult();
        if (result.hasTimedOut) {
          throw new TimeoutException();
        }

        return EventPricingResp.parse(result.response);
      }
    }, Task.BACKGROUND_EXECUTOR);
  }

  //getEventConfig
  public static Task<LessIsMoreEventsResp> getLessIsMoreEvents(final Map<String, String> params) {
    // Reads from the event-config URL and parses the body into LessIsMoreEventsResp.
    return Task.callInBackground(new Callable<HttpRequestTask.StringResult>() {
      @Override
      public HttpRequestTask.StringResult call() {
        return new HttpRequestTask(HttpRequestTask.RequestType.GET, params)
            .setSignatureKey(getSignatureKey())
            .executeStringSync(SDKConstants.getEventConfig());
      }
    }).continueWith(new Continuation<HttpRequestTask.StringResult, LessIsMoreEventsResp>() {
      @Override
      public LessIsMoreEventsResp then(Task<HttpRequestTask.StringResult> task) throws Exception {
        if (task.isFaulted() || task.getResult() == null) {
          throw new IOException();
        }
        HttpRequestTask.StringResult result = task.getResult();
        if (result.hasTimedOut) {
          throw new TimeoutException();
        }

        return LessIsMoreEventsResp.parse(result.response);
      }
    }, Task.BACKGROUND_EXECUTOR);
  }


  /**
   * Used by getProductItems only when the client request's API version is 1; it reads the V1
   * channels URL and passes the client request's rebate id to ChannelsResp.parseV1 instead of
   * filtering here.
   */
  private static Task<ChannelsResp> getProductItemsV1(final GGPayRequest request,
      final Map<String, String> params) {
    return Task.callInBackground(new Callable<HttpRequestTask.StringResult>() {
      @Override
      public HttpRequestTask.StringResult call() {
        return new HttpRequestTask(HttpRequestTask.RequestType.GET, params)
            .setSignatureKey(getSignatureKey())
            .executeStringSync(SDKConstants.getChannelsGetUrlV1());
      }
    }).continueWith(new Continuation<HttpRequestTask.StringResult, ChannelsResp>() {
      @Override
      public ChannelsResp then(Task<HttpRequestTask.StringResult> task) throws Exception {
        if (task.isFaulted() || task.getResult() == null) {
          throw new IOException();
        }

        HttpRequestTask.StringResult result = task.getResult();
        if (result.hasTimedOut) {
          throw new TimeoutException();
        }

        return ChannelsResp.parseV1(result.response, request.getClientPaymentRequest().getRebateId());
      }
    }, Task.BACKGROUND_EXECUTOR);
  }

  //getProductItems, this includes rebates v1 support
  public static Task<ChannelsResp> getProductItems(final Context context, final GGPayRequest request,
      final Map<String, String> params) {

    //v1
    if (request.getClientPaymentRequest().getApiVersion() == 1) {
      // Only version 1 takes the separate endpoint and parser; any other version goes through the
      // channel-and-rebate flow below.
      return getProductItemsV1(request, params);
    }

    return Task.callInBackground(new Callable<HttpRequestTask.StringResult>() {
      @Override
      public HttpRequestTask.StringResult call() {
        return new HttpRequestTask(HttpRequestTask.RequestType.GET, params)
            .setSignatureKey(getSignatureKey())
            .executeStringSync(SDKConstants.getChannelsGetUrl());
      }
    }).continueWith(new Continuation<HttpRequestTask.StringResult, ChannelsResp>() {
      @Override
      public ChannelsResp then(Task<HttpRequestTask.StringResult> task) throws Exception {
        if (task.isFaulted() || task.getResult() == null) {
          throw new IOException();
        }

        HttpRequestTask.StringResult result = task.getResult();
        if (result.hasTimedOut) {
          throw new TimeoutException();
        }

        ChannelsResp channelsResp = ChannelsResp.parse(result.response);

        // A non-success error code is returned as parsed, skipping all filtering and any rebate
        // lookup.
        if (channelsResp.getErrorCode() != GGErrorCode.SUCCESS.getCode()) {
          return channelsResp;
        }
        Long rebateId = request.getClientPaymentRequest().getRebateId();
        // Rebate id cases: null or 0 means no rebate and uses the normal-channel filter, -1 asks
        // to list the user's available rebates, and any other value is filtered at the next branch
        // without a second request. For example, rebateId 42 returns there.
        if (rebateId == null || rebateId == 0L) {
          // No rebate Id
          channelsResp.setChannels(NetworkUtils.filterNormalPaymentChannelList(channelsResp.getChannels()));
          return channelsResp;
        }


        // rebateId is unboxed here, so the comparison with -1 is numeric.
        if (rebateId != -1) {
          channelsResp.setChannels(NetworkUtils.filterChannels(channelsResp.getChannels()));
          return channelsResp;
        }
        // ---- show user available rebates


        List<GGPayment.PaymentChannel> channels = channelsResp.getChannels();
        if (channels == null) {
          // With rebate id -1 and no channel list, the continuation returns null, so the task
          // completes with a null result instead of faulting.
          return null;
        }
        // Collects each non-zero denomination rebate id across all channels, in channel then item
        // order, keeping duplicates; items with rebate ids 0, 5, 5, 7 give [5, 5, 7].
        List<Long> rebateIds = new ArrayList<>();
        for (GGPayment.PaymentChannel channel : channels) {
          for (GGPayment.Denomination denomination : channel.getItems()) {
            if (denomination.getRebateId() != 0) {
              rebateIds.add(denomination.getRebateId());
            }
          }
        }
        // if no rebate is applied
        if (rebateIds.isEmpty()) {
          // No denomination carries a rebate, so the rebate-options request is skipped and the
          // channels are filtered as they are.
          channelsResp.setChannels(NetworkUtils.filterChannels(channelsResp.getChannels()));
          return channelsResp;
        }

        // if there is a rebate available
        GGRebateOptionsRequest.GGRebateOptionsRequestBuilder builder = new GGRebateOptionsRequest.GGRebateOptionsRequestBuilder();
        // The rebate-options query takes the open id, platform and auth token from the current
        // session, not from the caller's params, so it needs a logged-in session with a token
        // value.
        builder
            .setAppId(GGPlatform.getAppId())
            .setOpenId(GGLoginSession.getCurrentSession().getOpenId())
            .setPlatform(GGLoginSession.getCurrentSession().getPlatform())
            .setToken(GGLoginSession.getCurrentSession().getTokenValue().getAuthToken())
            .setServerId(request.getClientPaymentRequest().getAppServerId())
            .setRoleId(request.getClientPaymentRequest().getRoleId())
            .setRebateIds(rebateIds)
            .setLocale(request.getClientPaymentRequest().getLocale());

        // This second request runs synchronously on the continuation's background thread; context
        // is needed only to turn the built options request into query params.
        HttpRequestTask.StringResult result2 = new HttpRequestTask(HttpRequestTask.RequestType.GET,
            builder.Build().getParams(context))
            .setSignatureKey(getSignatureKey())
            .executeStringSync(SDKConstants.getRebateOptionsUrl());

        // A timeout on the second request faults the task with TimeoutException, just as on the
        // first.
        if (result2.hasTimedOut) {
          throw new TimeoutException();
        }

        RebatesResp rebatesResp = RebatesResp.parse(result2.response);

        List<RebateOptionItem> rebates = rebatesResp.getRebates();
        if (rebates == null) {
          // A rebate response without a rebate list also makes the task complete with a null
          // result.
          return null;
        }
        // setting appropriate rebate value
        for (GGPayment.PaymentChannel channel : channels) {
          for (GGPayment.Denomination denomination : channel.getItems()) {
            for (RebateOptionItem item : rebates) {
              if (item.rebateId == denomination.getRebateId()) {
                denomination.setName(item.name);
              }
            }
          }
        }

        // Filtering runs after renaming, on the same list taken from channelsResp.
        channelsResp.setChannels(NetworkUtils.filterChannels(channels));
        return channelsResp;
      }
    }, Task.BACKGROUND_EXECUTOR);
  }

  /**
   * Read on every call, so if the current session changes between calls, the signing key changes
   * too.
   */
  private static String getSignatureKey() {
    return GGLoginSession.getCurrentSession().getApplicationKey();
  }
}
