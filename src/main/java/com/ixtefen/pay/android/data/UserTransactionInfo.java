/*
 * Immutable account, region and currency triple that Gson serializes under the JSON keys key,
 * region and currency.
 */
package com.ixtefen.pay.android.data;

import com.zalsabex.sdk.JsonSerializable;
import com.google.gson.annotations.SerializedName;

/**
 * JSON-serializable user transaction info.
 */
public class UserTransactionInfo implements JsonSerializable {

    /**
     * Account ID
     */
    @SerializedName("key")
    public final String accountId;

    /**
     * Region
     */
    @SerializedName("region")
    public final String region;

    /**
     * Payment currency
     */
    @SerializedName("currency")
    public final String currency;

    /**
     * Delegates to the full constructor with empty strings, so a default instance has no null
     * field.
     */
    public UserTransactionInfo() {
        this("", "", "");
    }

    public UserTransactionInfo(String accountId, String region, String currency) {
        this.accountId = accountId;
        this.region = region;
        this.currency = currency;
    }

}
