/*
 * Declares a channel's product lookup in three overloads: a Context or an Activity with a
 * parameter map, or an Activity with a game request. Each answers through InfoCallback, and
 * clearPurchase takes a Context.
 */
package com.vallera.oversea.business;

import android.app.Activity;
import android.content.Context;

import com.vallera.oversea.api.request.CTIGameRequest;
import com.vallera.oversea.newapi.response.InfoCallback;

import java.util.HashMap;

/** A channel's product query, loaded by the pay hub by class name. */
public interface IGetProduct {
    void getProductInfo(Context context, HashMap<String, String> paramsMap, InfoCallback infoCallback);

    void getProductInfo(Activity activity, HashMap<String, String> paramsMap, InfoCallback infoCallback);

    void getProductInfo(Activity activity, CTIGameRequest gameRequest, InfoCallback infoCallback);

    void clearPurchase(Context context);
}
