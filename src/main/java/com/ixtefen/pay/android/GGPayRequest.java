/*
 * Holds one payment: the game's immutable ClientPaymentRequest plus a denomination chosen later
 * through the setter. Everything reachable from it implements Serializable, so serializing the
 * request also serializes the chosen Denomination and its Subscription.
 */
package com.ixtefen.pay.android;

import com.ixtefen.pay.android.data.GGPayment;

import java.io.Serializable;

/**
 * A payment request: what the game asks for (server, role, locale, rebate) and the denomination chosen.
 */
public class GGPayRequest implements Serializable {

    private final ClientPaymentRequest clientPaymentRequest;
    /**
     * Null until setChosenDenomination is called, and it can be replaced at any time.
     */
    private GGPayment.Denomination chosenDenomination;

    public GGPayRequest(ClientPaymentRequest clientPaymentRequest) {
        this.clientPaymentRequest = clientPaymentRequest;
    }

    public ClientPaymentRequest getClientPaymentRequest() {
        return clientPaymentRequest;
    }

    public GGPayment.Denomination getChosenDenomination() {
        return chosenDenomination;
    }

    public void setChosenDenomination(GGPayment.Denomination chosenDenomination) {
        this.chosenDenomination = chosenDenomination;
    }

    /** The game's side of the request. A rebate id of null or 0 means none, -1 lists the user's rebates. */
    public static class ClientPaymentRequest implements Serializable {
        /**
         * Every field is final and stored exactly as passed; the constructor does no validation.
         */
        private final int apiVersion;
        /**
         * Server and role ids are primitives here, so a null Integer passed by a caller throws
         * NullPointerException when unboxed.
         */
        private final int appServerId;
        private final int roleId;
        private final String locale;
        private final String region;
        /**
         * Boxed so that null can be told apart from 0 and -1.
         */
        private final Long rebateId;
        /**
         * Nullable; an absent limit is null, not 0.
         */
        private final Integer topupLimit;
        /**
         * Only carried here; what it changes is decided elsewhere.
         */
        private final boolean offerPersonalized;

        public ClientPaymentRequest(int apiVersion, int appServerId, int roleId, String locale, String region,
                                    Long rebateId, Integer topupLimit, boolean offerPersonalized) {
            this.apiVersion = apiVersion;
            this.appServerId = appServerId;
            this.roleId = roleId;
            this.locale = locale;
            this.region = region;
            this.rebateId = rebateId;
            this.topupLimit = topupLimit;
            this.offerPersonalized = offerPersonalized;
        }

        public int getApiVersion() {
            return apiVersion;
        }

        public int getAppServerId() {
            return appServerId;
        }

        public int getRoleId() {
            return roleId;
        }

        public String getLocale() {
            return locale;
        }

        public String getRegion() {
            return region;
        }

        public Long getRebateId() {
            return rebateId;
        }

        public Integer getTopupLimit() {
            return topupLimit;
        }

        public boolean isOfferPersonalized() {
            return offerPersonalized;
        }
    }
}
