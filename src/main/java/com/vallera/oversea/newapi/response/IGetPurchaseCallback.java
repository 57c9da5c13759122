package com.vallera.oversea.newapi.response;

import com.vallera.oversea.data.CTIPayReceipt;

import java.util.ArrayList;

/** Receives the receipts a channel can restore. */
public interface IGetPurchaseCallback {
    void callback(ArrayList<CTIPayReceipt> receipts);
}
