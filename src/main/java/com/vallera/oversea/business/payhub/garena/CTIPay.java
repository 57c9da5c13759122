/*
 * Runs a Garena purchase for one Centauri billing request and reports the outcome to UIHandler as
 * a Message. pay reads key=value pairs from the request's channel extras through url2Map and
 * builds PaymentInfoRequestParams from them. It then takes one of two paths: with garena_channelid
 * it fetches the channel list and buys the first denomination of the first channel directly;
 * otherwise it opens the SDK purchase page. Every outcome, including validation failures and
 * exceptions, ends in sendMesUIH, with 3030 on success and 3031 otherwise.
 */
package com.vallera.oversea.business.payhub.garena;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.vallera.oversea.business.pay.CTIPayBaseChannel;
import com.vallera.oversea.comm.CTICommMethod;
import com.vallera.oversea.newapi.CTIPayNewAPI;
import com.vallera.oversea.newapi.params.BillingFlowParams;
import com.ixtefen.sdk.android.model.MSDKError;
import com.ixtefen.sdk.android.payment.PaymentManager;
import com.ixtefen.sdk.android.payment.model.Denomination;
import com.ixtefen.sdk.android.payment.model.PaymentChannel;
import com.ixtefen.sdk.android.payment.model.PaymentChannelInfo;
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams;
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import app.log.core.Logger2;

public class CTIPay extends CTIPayBaseChannel {
    private static final String TAG = "CTIPay";
    public static final int PAYMENT_REQUEST_ID = 4658;

    private Activity mActivity;

    @Override
    protected boolean needOrder() {
        return false;
    }

    /**
     * Only logs and returns false for every request code, because purchase results in this class
     * arrive through the PaymentManager callbacks in pay.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        Logger2.debug(TAG, "Garena payHelper handleActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
        return false;
    }

    /**
     * 将结果码和错误码通过Message发给UIHandler
     */
    private void sendMesUIH(int msgId, int errCode, Object obj) {
        // Nothing is sent when UIHandler is null, so results are dropped without a handler. msgId
        // separates success from failure and obj carries the message text. errCode travels as a
        // string in the data Bundle under msgErrCode, so 4013 arrives as "4013".
        if (UIHandler != null) {
            Message msg = new Message();
            msg.what = msgId;
            msg.obj = obj;

            Bundle bundle = new Bundle();
            bundle.putString("msgErrCode", String.valueOf(errCode));
            msg.setData(bundle);

            UIHandler.sendMessage(msg);
        }
    }

    /**
     * 后缀参数转map
     */
    public static HashMap<String, String> url2Map(String url) {
        // Parses a query-style string such as "serverId=1&roleId=22&local=en_US" into {serverId=1,
        // roleId=22, local=en_US}. Empty or null input yields an empty map, never null, so
        // callers' map.get returns null for missing keys.
        HashMap<String, String> mapRequest = new HashMap<>();

        try {
            if (!TextUtils.isEmpty(url)) {
                String[] arrSplit = url.split("\\&");
                String key = "";
                String val = "";
                for (int i = 0; i < arrSplit.length; i++) {
                    key = "";
                    val = "";
                    // A pair without '=' throws on index 1 and is stored with an empty value, so
                    // "flag" becomes flag="". A pair that starts with '=' has an empty key and is
                    // skipped. Only the text between the first and second '=' is kept as the
                    // value.
                    try {
                        key = arrSplit[i].split("\\=")[0];
                        val = arrSplit[i].split("\\=")[1];
                    } catch (Exception e) {
                    }
                    // A repeated key keeps the value of its last occurrence because put overwrites
                    // the earlier one.
                    if (!TextUtils.isEmpty(key)) {
                        mapRequest.put(key, val);
                    }
                }
            } else {
                Logger2.info("url2Map", "url后参数为空");
            }

        } catch (Exception e) {
            Logger2.warn("url2Map", e.toString());
        }

        return mapRequest;
    }

    @Override
    public void pay(Activity activity, JSONObject moData) {
        mActivity = activity;
        // Any exception thrown synchronously below ends in the final catch and is reported as a
        // generic 3031 failure. Examples are parseInt on a missing serverId, or a null metaData
        // when the manifest has no meta-data.
        try {
            ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            PaymentInfoRequestParams.Builder requestParamsBuilder = new PaymentInfoRequestParams.Builder();
            String extras = mModel.getRequest().getExtra().getChannelExtras();
            Logger2.info(TAG, "extras:" + extras);
            HashMap<String, String> map = url2Map(extras);

            // The locale defaults to zh_TW and changes only when local splits on '_' into exactly
            // two parts. "en_US" gives en/US, and "_US" gives zh/US because the empty language
            // falls back. "en" and "en_" (split drops the trailing empty part) each give one part,
            // so an error is logged and zh_TW is kept.
            String language = "zh";
            String country = "TW";
            String local = map.get("local");
            if (!TextUtils.isEmpty(local)) {
                String[] strs = local.split("_");
                if (strs != null && strs.length == 2) {
                    language = strs[0];
                    if (TextUtils.isEmpty(language)) {
                        language = "zh";
                    }
                    Logger2.info(TAG, "language:" + language);
                    country = strs[1];
                    if (TextUtils.isEmpty(country)) {
                        country = "TW";
                    }
                    Logger2.info(TAG, "country:" + country);
                } else {
                    Logger2.error(TAG, "local info is error");
                }
            }
            requestParamsBuilder.setLocale(new Locale(language, country));

            //必传参数请据实际情况传入，服务器ID/角色ID
            requestParamsBuilder.setServerId(Integer.parseInt(map.get("serverId")));
            Logger2.info(TAG, "serverId:" + Integer.parseInt(map.get("serverId")));
            // serverId and roleId are required and must be decimal ints. A missing or non-numeric
            // value throws NumberFormatException, which aborts the payment through the outer
            // catch.
            requestParamsBuilder.setRoleId(Integer.parseInt(map.get("roleId")));
            Logger2.info(TAG, "roleid:" + Integer.parseInt(map.get("roleId")));

            //获取特殊礼包的id
            BillingFlowParams bfp = mModel.getRequest();
            String type = bfp.getType();
            String productId = bfp.getProductID();

            // -1 marks no rebate. A non-numeric rebateId is logged and left at -1, so it is
            // handled exactly like an absent one.
            long rebateId = -1;
            try {
                if (!TextUtils.isEmpty(map.get("rebateId"))) {
                    rebateId = Long.parseLong(map.get("rebateId"));
                }
            } catch (Exception e) {
                Logger2.error(TAG, e.toString());
            }
            Logger2.info(TAG, "rebateId:" + rebateId);
            // Without a rebate, only the "save" and "bg" types may continue. Any other type is
            // rejected with 3031 and error code 4013 before any SDK call is made.
            if (rebateId != -1) {
                requestParamsBuilder.setRebateId(rebateId);
            } else {
                if (!type.equals("save") && !type.equals("bg")) {
                    Logger2.info(TAG, "rebateId is null");
                    sendMesUIH(3031, 4013, "rebateId is null");
                    return;
                }
            }

            //选填参数
            if (map.containsKey("region")) {
                requestParamsBuilder.setRegion(map.get("region"));
            }

            // region and pupLimit are optional and are applied again to the purchase request
            // below, so both SDK calls see the same values. A non-numeric pupLimit throws and ends
            // in the generic failure.
            if (map.containsKey("pupLimit")) {
                requestParamsBuilder.setTopupLimit(Integer.valueOf(map.get("pupLimit")));
            }
            // getBoolean returns false when the key is absent, so prices are localized only when
            // the manifest sets this flag to true.
            boolean isConvertGooglePlayPrices = applicationInfo.metaData.getBoolean("CENTAURI.CONVERT_GOOGLPLAY_PRICES");
            Logger2.debug("isConvertGooglePlayPrices", isConvertGooglePlayPrices + ";" + isConvertGooglePlayPrices);
            requestParamsBuilder.setLocalizeProductPrice(isConvertGooglePlayPrices); //Specify whether the product price returned is localized.

            // With garena_channelid the item is bought directly. "save" narrows the channel query
            // to the product id as an item id, and "bg" narrows it to the product id as an app
            // item id. Other types send no id filter.
            if (map.containsKey("garena_channelid")) {
                if (type.equals("save")) {
                    Logger2.info(TAG, "save_productId:" + productId);
                    requestParamsBuilder.setItemIds(Collections.singletonList(productId));
                } else if (type.equals("bg")) {
                    Logger2.info(TAG, "bg_productId:" + productId);
                    requestParamsBuilder.setAppItemIds(Collections.singletonList(productId));
                }

                // The purchase uses only the first channel and that channel's first denomination,
                // so the filters above decide which product is bought. An empty channel list or
                // item list reports 4011, and a failed query reports 4012.
                PaymentManager.getChannelList(activity, requestParamsBuilder.build(), result -> {
                    if (result.isSuccess()) {
                        PaymentChannelInfo info = result.unwrap();
                        List<PaymentChannel> list = info.getChannels();
                        if (list.size() >= 1) {
                            PaymentChannel channel = list.get(0);
                            List<Denomination> items = channel.getItems();
                            if (!items.isEmpty()) {
                                Logger2.info(TAG, "items:" + items.get(0));
                                Denomination denomination = items.get(0);
                                PurchaseRequestParams.Builder purchaseRequestParamsBuilder = new PurchaseRequestParams.Builder(denomination);

                                // The purchase request is built from the chosen denomination plus
                                // the same extras. gameData is passed only here, not to the
                                // channel query.
                                if (map.containsKey("region")) {
                                    purchaseRequestParamsBuilder.setRegion(map.get("region"));
                                }

                                if (map.containsKey("pupLimit")) {
                                    purchaseRequestParamsBuilder.setTopupLimit(Integer.valueOf(map.get("pupLimit")));
                                }

                                if (map.containsKey("gameData")) {
                                    purchaseRequestParamsBuilder.setGameData(map.get("gameData"));
                                }

                                //必传参数请据实际情况传入，服务器ID/角色ID
                                purchaseRequestParamsBuilder.setServerId(Integer.parseInt(map.get("serverId")));
                                Logger2.info(TAG, "payServerId:" + Integer.parseInt(map.get("serverId")));
                                purchaseRequestParamsBuilder.setRoleId(Integer.parseInt(map.get("roleId")));
                                Logger2.info(TAG, "payRoleId:" + Integer.parseInt(map.get("roleId")));

                                // Success sends 3030 with code 0. Failure forwards the SDK's own
                                // error code with an empty message, so the handler sees Garena
                                // codes rather than the 40xx codes used above.
                                PaymentManager.purchase(activity, purchaseRequestParamsBuilder.build(), (result1, extra) -> {
                                    Logger2.info(TAG, "transaction:" + String.valueOf(result1));
                                    Logger2.info(TAG, "extra:" + String.valueOf(extra));
                                    if (result1.isSuccess()) {
                                        Logger2.info(TAG, "paySuccess");
                                        sendMesUIH(3030, 0, "");
                                    } else {
                                        Logger2.info(TAG, "payError" + result1.getErrorInfo().getCode());
                                        sendMesUIH(3031, result1.getErrorInfo().getCode(), "");
                                    }
                                });
                            } else {
                                sendMesUIH(3031, 4011, "The item list is empty");
                            }
                        } else {
                            sendMesUIH(3031, 4011, "The item list is empty");
                        }
                    } else {
                        Logger2.info(TAG, "getChannelListError");
                        sendMesUIH(3031, 4012, "PRODUCT_NOT_FOUND");
                    }
                });
            } else {
                // Without garena_channelid, the SDK's purchase page lets the player pick the item.
                // virtualCurrencyName defaults to an empty string, and a failure forwards both the
                // SDK error code and its message.
                String virtualCurrencyName = "";
                if (map.containsKey("virtualCurrencyName")) {
                    virtualCurrencyName = map.get("virtualCurrencyName");
                }
                PaymentManager.showPurchasePage(activity, virtualCurrencyName, requestParamsBuilder.build(), (result, extra) -> {
                    if (result.isSuccess()) {
                        sendMesUIH(3030, 0, "");
                    } else {
                        MSDKError error = result.getErrorInfo();
                        sendMesUIH(3031, error.getCode(), error.getMessage());
                    }
                });
            }
        } catch (Exception ex) {
            // The error code here is 3031, the same as the message id. The message text is
            // whatever CTICommMethod.getStringId returns for unipay_pay_error_tip.
            Logger2.info(TAG, "GRN Pay Exception:" + ex.getMessage());
            ex.printStackTrace();
            sendMesUIH(3031, 3031,
                    CTICommMethod.getStringId(CTIPayNewAPI.singleton().getApplicationContext(), "unipay_pay_error_tip"));
        }
    }
}
