/*
 * Enumerates transaction states, each with a numeric code from 6001 to 6006 in declaration order,
 * read through getValue.
 */
package com.ixtefen.pay.android.data;

/**
 * Transaction status.
 */
public enum TransactionStatus {
    CREATED(6001),
    OPENING(6002),
    OPENED(6003),
    PROCESSED(6004),
    CLOSED(6005),
    CLOSED_WITH_ERROR(6006);

    private final int value;
    TransactionStatus(Integer v) {
        value = v;
    }

    public Integer getValue() {
        return value;
    }
}
