/*
 * Groups the catalogue types; GGPayment itself has no fields. A PaymentChannel holds a list of
 * Denomination items and finds one by product id with getDenomination. A Denomination counts as a
 * subscription only while its Subscription is set. NetworkUtils reads each denomination's rebate
 * id to keep normal items and drop empty channels.
 */
package com.ixtefen.pay.android.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Payment catalogue types: a channel and the denominations it sells.
 */
public class GGPayment implements Serializable {

    /**
     * Mutable bean filled through setters; icon URL, description and flag are stored but not read
     * in this class.
     */
    public static class PaymentChannel implements Serializable {
        private String channelId;
        private String name;
        private String iconUrl;
        private String description;
        private int flag;
        /**
         * Starts as an empty list, so getDenomination works on a fresh channel. getDenomination
         * iterates without a null check, so setItems should not be given null.
         */
        private List<Denomination> items = new ArrayList<>();

        public String getChannelId() {
            return channelId;
        }

        public void setChannelId(String channelId) {
            this.channelId = channelId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }

        public List<Denomination> getItems() {
            return items;
        }

        /**
         * Stores the caller's list itself, and getItems returns that live list, so edits by either
         * side are shared.
         */
        public void setItems(List<Denomination> items) {
            this.items = items;
        }

        /** The denomination with this id, or null. */
        public Denomination getDenomination(String productId) {
            // Linear scan where the first match wins. Items with a null id are skipped, and a null
            // productId matches nothing, so the result is null.
            for (Denomination item : items) {
                if (item.id != null && item.id.equals(productId)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Identity and display fields are final and set in the constructor. Name, rebate id, app item
     * id, point name and subscription are set afterwards, and priceCode is public and writable.
     */
    public static class Denomination implements Serializable {
        private String name;
        /**
         * Matched against product ids in getDenomination.
         */
        public final String id;
        public final Integer points;
        public final String iconUrl;
        public final String price;
        public final boolean hasBonus;
        public final int totalBonus;
        public final int oneTimeBonus;
        public String priceCode;
        /**
         * Defaults to 0, which NetworkUtils.filterNormalPaymentChannelList treats as a normal,
         * non-rebate denomination.
         */
        private long rebateId;
        private long appItemId;
        private String pointName;
        /**
         * Null for a one-time purchase; isSubscription tests exactly this.
         */
        private Subscription subscription;

        public Denomination(String name, String id, Integer points, String iconUrl, String price, boolean hasBonus,
                            int totalBonus, int oneTimeBonus) {
            this.name = name;
            this.id = id;
            this.points = points;
            this.iconUrl = iconUrl;
            this.price = price;
            this.hasBonus = hasBonus;
            this.totalBonus = totalBonus;
            this.oneTimeBonus = oneTimeBonus;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public long getRebateId() {
            return rebateId;
        }

        public void setRebateId(long rebateId) {
            this.rebateId = rebateId;
        }

        public void setAppItemId(long appItemId) {
            this.appItemId = appItemId;
        }

        public void setPointName(String pointName) {
            this.pointName = pointName;
        }

        public Subscription getSubscription() {
            return subscription;
        }

        public void setSubscription(Subscription subscription) {
            this.subscription = subscription;
        }

        public boolean isSubscription() {
            return subscription != null;
        }

        /**
         * Immutable snapshot of a subscription's state; values are stored as given, with no unit
         * or range checks.
         */
        public static class Subscription implements Serializable {
            public final int period;
            public final int status;
            public final long lastPayTime;
            public final long graceExpire;
            public final String introPrice;
            public final int introCycle;
            public final double introCurrencyAmount;
            public final long onHoldSince;

            public Subscription(int period, int status, long lastPayTime, long graceExpire, String introPrice,
                                int introCycle, double introCurrencyAmount, long onHoldSince) {
                this.period = period;
                this.status = status;
                this.lastPayTime = lastPayTime;
                this.graceExpire = graceExpire;
                this.introPrice = introPrice;
                this.introCycle = introCycle;
                this.introCurrencyAmount = introCurrencyAmount;
                this.onHoldSince = onHoldSince;
            }
        }
    }
}
