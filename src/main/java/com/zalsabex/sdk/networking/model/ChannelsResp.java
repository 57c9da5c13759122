/*
 * Parses a payment channels response and builds the channel list from the raw body only when the
 * status is successful. parseV1 then filters that list by rebate id.
 */
package com.zalsabex.sdk.networking.model;

import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.helper.NetworkUtils;

import java.util.List;

public class ChannelsResp extends JsonResp {
    private List<GGPayment.PaymentChannel> channels;

    public static ChannelsResp parse(String response) {
        ChannelsResp entity = fill(new ChannelsResp(), response);
        if (entity.isSuccessful()) {
            // Channels are read from the whole response string, not from data.
            entity.channels = Pricing.toPaymentChannelList(response);
        }
        return entity;
    }

    /** Version 1: without a rebate id (null or 0) only normal items stay; with one, only channels with items. */
    public static ChannelsResp parseV1(String response, Long rebateId) {
        ChannelsResp entity = parse(response);
        // A failed response keeps channels null, so no filter runs. For example, rebateId 0L takes
        // the normal-item filter and 5L takes filterChannels.
        if (entity.channels != null) {
            entity.channels = rebateId == null || rebateId == 0L
                    ? NetworkUtils.filterNormalPaymentChannelList(entity.channels)
                    : NetworkUtils.filterChannels(entity.channels);
        }
        return entity;
    }

    public List<GGPayment.PaymentChannel> getChannels() {
        return channels;
    }

    public void setChannels(List<GGPayment.PaymentChannel> channels) {
        this.channels = channels;
    }
}
