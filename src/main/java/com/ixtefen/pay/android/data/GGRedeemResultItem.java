/*
 * Immutable value holding a rebate ID, an app point count and a remaining day count. All three are
 * set once in the constructor and read through getters, with no range checks.
 */
package com.ixtefen.pay.android.data;

public class GGRedeemResultItem {

    private final long rebateId;

    private final int appPoint;

    private final int remainingDays;

    public GGRedeemResultItem(
            long rebateId,
            int appPoint,
            int remainingDays) {
        this.rebateId = rebateId;
        this.appPoint = appPoint;
        this.remainingDays = remainingDays;
    }

    public long getRebateId() {
        return rebateId;
    }

    public int getAppPoint() {
        return appPoint;
    }

    public int getRemainingDays() {
        return remainingDays;
    }
}
