/*
 * Recovers Garena purchases for the current role and reports their SKUs as a JSON array. init only
 * stores the context and answers 0 at once. postProvide ignores its purchaseDatas argument and
 * needs serverId and roleId in GlobalData plus a current activity. It then asks PaymentManager to
 * scan the purchase inventory. getPurchaseList returns a single receipt whose only set field is
 * payChannel os_garena, without querying the SDK.
 */
package com.vallera.oversea.business.payhub.garena;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.vallera.oversea.business.CTIBaseRestore;
import com.vallera.oversea.comm.CTITools;
import com.vallera.oversea.comm.GlobalData;
import com.vallera.oversea.data.CTIPayReceipt;
import com.vallera.oversea.newapi.response.ICTICallback;
import com.vallera.oversea.newapi.response.ICallback;
import com.vallera.oversea.newapi.response.IGetPurchaseCallback;
import com.ixtefen.sdk.android.payment.PaymentManager;
import com.ixtefen.sdk.android.payment.model.ConsumptionFailure;
import com.ixtefen.sdk.android.payment.model.PurchasedItemInfo;
import com.ixtefen.sdk.android.payment.model.ScanResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.core.Logger2;

public class CTIRestore extends CTIBaseRestore {
    public static final String TAG = "GrnCtiRestore";
    public Context mContext;

    @Override
    public void init(Context context, ICallback callback) {
        this.mContext = context;
        callback.callback(0);
    }

    @Override
    public void postProvide(List<String> purchaseDatas, ICTICallback iout) {
        if (TextUtils.isEmpty(GlobalData.singleton().serverId) || TextUtils.isEmpty(GlobalData.singleton().roleId)) {
            Logger2.error(TAG, "serverId or roleId is null , init must give it value");
            iout.callback(-1, "serverId or roleId is null , init must give it value");
            return;
        }
        // Both ids must be decimal ints, because the guard above rejects only empty values.
        int serverId = Integer.parseInt(GlobalData.singleton().serverId);
        Logger2.info(TAG, "serverId = " + serverId);
        int roleid = Integer.parseInt(GlobalData.singleton().roleId);
        Logger2.info(TAG, "roleid =" + roleid);
        Activity activity = CTITools.getCurrentActivity();
        if (null == activity) {
            Logger2.error(TAG, "the current activity is null");
            iout.callback(-1, "the current activity is null");
            return;
        }

        // The callback code is 0 for every successful scan and 6 when the scan fails, so the code
        // alone does not tell consumed purchases from failed ones.
        PaymentManager.scanPurchaseInventory(activity, serverId, roleid, scanResultMSDKResult -> {
            if (scanResultMSDKResult.isSuccess()) {
                Logger2.info(TAG, "scanPurchaseInventorySuccess");
                JSONArray array = new JSONArray();
                ScanResult scanResult = scanResultMSDKResult.unwrap();
                List<PurchasedItemInfo> succeedPurchasesList = scanResult.getSucceedPurchases();
                List<ConsumptionFailure> failedPurchasesList = scanResult.getFailedPurchases();
                // Succeeded purchases take priority: when any exist, only their SKUs are reported
                // and failed ones are left out. For example, two succeeded items and one failed
                // item give a two-entry array holding the succeeded SKUs.
                if (!succeedPurchasesList.isEmpty()) {
                    for (PurchasedItemInfo info : succeedPurchasesList) {
                        try {
                            JSONObject object = new JSONObject();
                            object.put("sku", info.getItemSku());
                            array.put(object);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    iout.callback(0, array.toString());
                    Logger2.info(TAG, "ConsumptionSuccess:" + array);
                } else {
                    Logger2.info(TAG, "succeedPurchasesIsEmpty");
                    // With no succeeded purchases, the failed purchases' product ids are reported
                    // under the same sku key. When both lists are empty, the result is "[]".
                    if (failedPurchasesList.isEmpty()) {
                        Logger2.info(TAG, "failedPurchasesIsEmpty");
                        iout.callback(0, array.toString());
                    } else {
                        for (ConsumptionFailure info : failedPurchasesList) {
                            try {
                                JSONObject object = new JSONObject();
                                object.put("sku", info.getProductId());
                                array.put(object);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        iout.callback(0, array.toString());
                        Logger2.info(TAG, "ConsumptionFailure:" + array);
                    }
                }
            } else {
                Logger2.info(TAG, "scanPurchaseInventoryError =" + scanResultMSDKResult);
                Logger2.debug(TAG, "No GoogleInAppPurchaseInventory");
                iout.callback(6, "No GoogleInAppPurchaseInventory");
            }
        });
    }

    @Override
    public void getPurchaseList(Context context, IGetPurchaseCallback callback) {
        // The callback always receives a one-element list, whatever purchases exist for the
        // player.
        ArrayList<CTIPayReceipt> datas = new ArrayList<>();
        CTIPayReceipt data = new CTIPayReceipt();
        data.payChannel = "os_garena";
        datas.add(data);

        callback.callback(datas);
    }
}
