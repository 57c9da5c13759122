package com.vallera.oversea.business.pay;

import com.vallera.oversea.newapi.params.BillingFlowParams;

/** What the pay hub hands a channel for one payment: the billing request. */
public class CTIPayModel {
    private final BillingFlowParams request;

    public CTIPayModel(BillingFlowParams request) {
        this.request = request;
    }

    public BillingFlowParams getRequest() {
        return request;
    }
}
