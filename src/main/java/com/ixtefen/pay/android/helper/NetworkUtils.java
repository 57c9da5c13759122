package com.ixtefen.pay.android.helper;

import com.ixtefen.pay.android.data.GGPayment;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters for the payment channel lists the server returns.
 */
public class NetworkUtils {

    /** Keeps only the denominations that are no rebate (rebate id 0), then drops empty channels. */
    public static List<GGPayment.PaymentChannel> filterNormalPaymentChannelList(List<GGPayment.PaymentChannel> channels) {
        if (channels == null) return null;
        for (GGPayment.PaymentChannel channel : channels) {
            List<GGPayment.Denomination> normal = new ArrayList<>();
            for (GGPayment.Denomination item : channel.getItems()) {
                if (item.getRebateId() == 0) normal.add(item);
            }
            channel.setItems(normal);
        }
        return filterChannels(channels);
    }

    /** Drops the channels that have no items left. */
    public static List<GGPayment.PaymentChannel> filterChannels(List<GGPayment.PaymentChannel> channels) {
        if (channels == null) return null;
        List<GGPayment.PaymentChannel> result = new ArrayList<>();
        for (GGPayment.PaymentChannel channel : channels) {
            if (channel.getItems() != null && !channel.getItems().isEmpty()) result.add(channel);
        }
        return result;
    }
}
