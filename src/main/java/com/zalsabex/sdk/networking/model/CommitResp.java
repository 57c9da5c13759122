package com.zalsabex.sdk.networking.model;

import com.zalsabex.sdk.networking.ResultCode;

/**
 * The server's answer to a purchase commit.
 */
public class CommitResp extends JsonResp {

    public static CommitResp parse(String response) {
        return fill(new CommitResp(), response);
    }

    /** An error, or any result other than success (a pending transaction included). */
    public boolean isError() {
        return isFailure() || resultCode != ResultCode.SUCCESS.getCode();
    }

    public String getMessage() {
        return data.optString("message", errorMessage);
    }

    public int getAppPointAmount() {
        return data.optInt("app_point_amount");
    }

    public String getCurrentCommitTxnId() {
        return data.optString("txn_id");
    }

    public String getItemName() {
        return data.optString("item_name");
    }

    public long getRebateCardId() {
        return data.optLong("rebate_card_id");
    }

    public int getRemainingDays() {
        return data.optInt("remaining_days");
    }
}
