/*
 * Queries Garena for purchasable denominations and returns them to the caller as a JSON string.
 * Only the CTIGameRequest overload of getProductInfo does any work. It checks that GlobalData
 * holds serverId and roleId, then parses the request extras with CTIPay.url2Map and builds
 * PaymentInfoRequestParams. It flattens every denomination of every channel into one productInfo
 * array, which getRet wraps. The other overloads and clearPurchase only log or do nothing.
 */
package com.vallera.oversea.business.payhub.garena;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.vallera.oversea.api.request.CTIGameRequest;
import com.vallera.oversea.business.IGetProduct;
import com.vallera.oversea.comm.GlobalData;
import com.vallera.oversea.newapi.response.InfoCallback;
import com.ixtefen.sdk.android.payment.PaymentManager;
import com.ixtefen.sdk.android.payment.model.Denomination;
import com.ixtefen.sdk.android.payment.model.PaymentChannel;
import com.ixtefen.sdk.android.payment.model.PaymentChannelInfo;
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.core.Logger2;

public class CTIProductInfo implements IGetProduct {
    private final String TAG = "GarenaProductInfo";
    private static final String ERROR_SUCCESS = "0";
    private static final String ERROR_LOCAL = "-1";
    private static final String ERROR_DATA = "-2";
    private static final String ERROR_PARAM = "-3";

    /**
     * Builds {"ret":..., "msg":..., "productInfo":[...]}, leaving productInfo out only when
     * products is null, so an empty array still appears as []. A put error is printed and the
     * partly filled object is still returned.
     */
    private String getRet(String ret, String message, JSONArray products) {
        JSONObject jsonResult = new JSONObject();
        try {
            jsonResult.put("ret", ret);
            jsonResult.put("msg", message);
            if (products != null) {
                jsonResult.put("productInfo", products);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonResult.toString();
    }

    /**
     * Logs and returns without calling infoCallback, so callers of this overload never receive a
     * result.
     */
    @Override
    public void getProductInfo(Context context, HashMap<String, String> paramsMap, InfoCallback infoCallback) {
        Logger2.info(TAG, "getProductInfoError");
    }

    /**
     * Behaves like the Context overload: it only logs, and infoCallback is never called.
     */
    @Override
    public void getProductInfo(Activity activity, HashMap<String, String> paramsMap, InfoCallback infoCallback) {
        Logger2.info(TAG, "getProductInfoError");
    }

    /**
     * The class holds only constants, so there is nothing to clear.
     */
    @Override
    public void clearPurchase(Context context) { }

    @Override
    public void getProductInfo(Activity activity, CTIGameRequest gameRequest, InfoCallback infoCallback) {
        try {
            Logger2.info(TAG, "getProductInfo");
            ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);

            // The guard checks GlobalData, but the ids sent below come from the extras map, so
            // both must be set. A missing or non-numeric extras serverId or roleId throws into the
            // outer catch. That catch prints the trace and reports an error through infoCallback.
            if (TextUtils.isEmpty(GlobalData.singleton().serverId) || TextUtils.isEmpty(GlobalData.singleton().roleId)) {
                Logger2.error(TAG, "serverId or roleId is null , init must give it value");
                infoCallback.callback("serverId or roleId is null , init must give it value");
                return;
            }
            PaymentInfoRequestParams.Builder paramsBuilder = new PaymentInfoRequestParams.Builder();

            HashMap<String, String> map;
            String extras = gameRequest.extras;
            map = CTIPay.url2Map(extras);
            Logger2.info(TAG, "extras:" + extras);
            paramsBuilder.setServerId(Integer.parseInt(map.get("serverId")));
            paramsBuilder.setRoleId(Integer.parseInt(map.get("roleId")));
            // A missing rebateId sends -1, and a non-numeric one makes Long.valueOf throw, and the
            // catch sends -1 instead, so the query always carries a rebate id.
            String rebateId = map.get("rebateId");
            try {
                if (TextUtils.isEmpty(rebateId)) {
                    paramsBuilder.setRebateId(-1L);
                } else {
                    paramsBuilder.setRebateId(Long.valueOf(rebateId));
                }
            } catch (Exception e) {
                paramsBuilder.setRebateId(-1L);
            }

            // As in CTIPay.pay, the manifest flag decides whether prices are localized, and it
            // defaults to false when absent.
            boolean isConvertGooglePlayPrices = applicationInfo.metaData.getBoolean("CENTAURI.CONVERT_GOOGLPLAY_PRICES");
            Logger2.debug("isConvertGooglePlayPrices", isConvertGooglePlayPrices + ";" + isConvertGooglePlayPrices);
            paramsBuilder.setLocalizeProductPrice(isConvertGooglePlayPrices); //Specify whether the product price returned is localized.

            // Uses the same locale rule as CTIPay.pay: zh_TW unless local splits into exactly two
            // parts, with each empty part falling back on its own. A malformed value is logged
            // only at debug level here.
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
                    Logger2.debug(TAG, "local info is error");
                }
            }
            paramsBuilder.setLocale(new Locale(language, country));

            // The items of all channels go into one array. A successful query with no channels
            // still returns ret 0 with an empty productInfo array, and a failed query returns ret
            // -1 with an empty array.
            PaymentManager.getChannelList(activity, paramsBuilder.build(), result -> {
                JSONArray array = new JSONArray();
                if (result.isSuccess()) {
                    Logger2.info(TAG, "getChannelList:" + result);
                    PaymentChannelInfo info = result.unwrap();
                    info.getLocalizeResult();
                    List<PaymentChannel> channels = info.getChannels();
                    Logger2.info(TAG, "channels:" + channels);
                    if (channels.size() >= 1) {
                        for (PaymentChannel channel : channels) {
                            List<Denomination> items =
                                    channel.getItems();

                            // A JSONException stops this channel's items at that point. Items
                            // already added are kept, and the loop continues with the next
                            // channel.
                            try {
                                for (Denomination item : items) {
                                    JSONObject object = new JSONObject();
                                    object.put("name", item.getName());
                                    object.put("itemId", item.getItemId());
                                    object.put("appPoints", item.getAppPoints());
                                    object.put("iconUrl", item.getIconUrl());
                                    object.put("price", item.getPrice());
                                    object.put("isPromo", item.isPromo());
                                    object.put("promoPoints", item.getPromoPoints());
                                    object.put("oneTimePromoPoint", item.getOneTimePromoPoints());
                                    object.put("rebateCardId", item.getRebateCardId());
                                    object.put("appItemId", item.getAppItemId());
                                    object.put("pointName", item.getPointName());
                                    object.put("subscription", item.getSubscription());
                                    object.put("priceCode", item.getPriceCode());
                                    object.put("eventId", item.getEventId());
                                    object.put("microPrice", item.getMicroPrice());
                                    object.put("originalMicroPrice", item.getOriginalMicroPrice());
                                    // From here the same values are written again under alternate
                                    // keys (promo_amount, id, isInPromotion, rebateId,
                                    // app_item_id, app_point_amount, one_time_promo_amount), so
                                    // each item carries both naming styles.
                                    object.put("promo_amount", item.getPromoPoints());
                                    object.put("id", item.getItemId());
                                    object.put("isInPromotion", item.isPromo());
                                    object.put("rebateId", item.getRebateCardId());
                                    object.put("app_item_id", item.getAppItemId());
                                    object.put("app_point_amount", item.getAppPoints());
                                    object.put("one_time_promo_amount", item.getOneTimePromoPoints());
                                    array.put(object);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Logger2.debug("garenaProductList", array.toString());
                        }
                    }
                    infoCallback.callback(getRet(ERROR_SUCCESS, "succ", array));
                } else {
                    Logger2.info(TAG, "getChannelListError");
                    infoCallback.callback(getRet(ERROR_LOCAL, "getChannelListError", array));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            infoCallback.callback(getRet(ERROR_PARAM, "getProductInfoError", new JSONArray()));
        }
    }
}
