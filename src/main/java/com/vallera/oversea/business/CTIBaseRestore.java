package com.vallera.oversea.business;

import android.content.Context;

import com.vallera.oversea.newapi.response.ICTICallback;
import com.vallera.oversea.newapi.response.ICallback;
import com.vallera.oversea.newapi.response.IGetPurchaseCallback;

import java.util.List;

/** A channel's restore of unfinished purchases, loaded by the pay hub by class name. */
public abstract class CTIBaseRestore {
    public abstract void init(Context context, ICallback callback);

    public abstract void postProvide(List<String> purchaseDatas, ICTICallback iout);

    public abstract void getPurchaseList(Context context, IGetPurchaseCallback callback);
}
