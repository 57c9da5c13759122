/*
 * Sends the phone-binding and one-time-password requests for an account. Each form holds the
 * caller's access token plus a phone number, region or code, and the JSON body is parsed into a
 * response model. Every public method goes through performNetworkRequest, which runs the request
 * on the calling thread and turns a timeout or an unparsable body into an InternalTaskException.
 * Only retrieveBoundPhoneNumber uses GET, and only requestBindInfoOTP turns on the extra request
 * flag.
 */
package com.zalsabex.sdk.networking.service;

import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.data.AuthToken;
import com.zalsabex.sdk.networking.HttpRequestTask;
import com.zalsabex.sdk.networking.model.BoundMobileNumberResponse;
import com.zalsabex.sdk.networking.model.GetOTPResponse;
import com.zalsabex.sdk.networking.model.UnBindMobileNumberResponse;
import com.zalsabex.sdk.networking.model.UpdateMobileNumberResponse;
import com.zalsabex.sdk.networking.model.VerifyOTPResponse;
import com.ixtefen.pay.android.exception.InternalTaskException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ParentalService {

  /**
   * The only call that passes true as the fourth argument of performNetworkRequest; it sends
   * region where the others send sms_otp.
   */
  public static GetOTPResponse requestBindInfoOTP(AuthToken token, String phoneNum, String country) throws Exception {
    String url = SDKConstants.getBindInfoOTPUrl();
    Map<String, String > params = new HashMap<>();
    params.put("access_token", token.getAuthToken());
    params.put("mobile_no", phoneNum);
    params.put("region", country);

    JSONObject response = performNetworkRequest(HttpRequestTask.RequestType.POST, url, params, true);
    return GetOTPResponse.parse(response);
  }

  /**
   * The verify, update and unbind calls send the same three fields and differ only in URL and
   * response parser.
   */
  public static VerifyOTPResponse verifyBindInfoOTP(AuthToken token, String phoneNum, String otp) throws Exception {
    String url = SDKConstants.getBindInfoVerifyOTPUrl();
    Map<String, String > params = new HashMap<>();
    params.put("access_token", token.getAuthToken());
    params.put("mobile_no", phoneNum);
    params.put("sms_otp", otp);

    JSONObject response = performNetworkRequest(HttpRequestTask.RequestType.POST, url, params);
    return VerifyOTPResponse.parse(response);
  }

  public static UpdateMobileNumberResponse updatePhoneNum(AuthToken token, String phoneNum, String otp) throws Exception {
    String url = SDKConstants.getUpdatePhoneNumUrl();
    Map<String, String > params = new HashMap<>();
    params.put("access_token", token.getAuthToken());
    params.put("mobile_no", phoneNum);
    params.put("sms_otp", otp);

    JSONObject response = performNetworkRequest(HttpRequestTask.RequestType.POST, url, params);
    return UpdateMobileNumberResponse.parse(response);
  }

  public static UnBindMobileNumberResponse unBindPhoneNum(AuthToken token, String phoneNum, String otp) throws Exception {
    String url = SDKConstants.getUnBindPhoneNumUrl();
    Map<String, String > params = new HashMap<>();
    params.put("access_token", token.getAuthToken());
    params.put("mobile_no", phoneNum);
    params.put("sms_otp", otp);

    JSONObject response = performNetworkRequest(HttpRequestTask.RequestType.POST, url, params);
    return UnBindMobileNumberResponse.parse(response);
  }

  /**
   * Sends only the access token and uses GET, while every other call here uses POST.
   */
  public static BoundMobileNumberResponse retrieveBoundPhoneNumber(AuthToken token) throws Exception {
    String url = SDKConstants.getRetrieveBoundPhoneNumURL();
    Map<String, String > params = new HashMap<>();
    params.put("access_token", token.getAuthToken());
    JSONObject response = performNetworkRequest(HttpRequestTask.RequestType.GET, url, params);
    return BoundMobileNumberResponse.parse(response);
  }

  /**
   * Defaults the flag to false, which covers every call except requestBindInfoOTP.
   */
  private static JSONObject performNetworkRequest(HttpRequestTask.RequestType type , String url , Map<String, String> params) throws Exception{
    return performNetworkRequest(type, url, params, false);
  }

  /**
   * Runs through executeStringSync on the caller's thread rather than inside a background Task, so
   * each public method blocks until the response or a timeout.
   */
  private static JSONObject performNetworkRequest(HttpRequestTask.RequestType type , String url , Map<String, String> params, boolean dataDomeEnabled ) throws Exception{
    HttpRequestTask task = new HttpRequestTask(type,params);
    task.setDataDomeEnable(dataDomeEnabled);
    HttpRequestTask.StringResult stringResult = task.executeStringSync(url);
    // Timeout is checked first, so a timed-out call surfaces as networkError even if some body was
    // received.
    if (stringResult.hasTimedOut){
      throw InternalTaskException.networkError();
    }
    try {
      return new JSONObject(stringResult.response);
    }catch (Exception e){
      throw InternalTaskException.invalidJSON();
    }
  }

  private static String getSignatureKey() {
    return GGLoginSession.getCurrentSession().getApplicationKey();
  }
}
