/*
 * Wraps one account bound in the Garena SDK as a JSON-serializable object. It maps the numeric
 * platform type to a channel name, copies the creation time and optional account info, and parses
 * the string uid into a long.
 */
package com.fenvitix.common;

import com.ixtefen.sdk.android.bind.model.BoundedAccount;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.json.JsonProp;
import com.fenvitix.tools.json.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public class GarenaPlatformAccount extends JsonSerializable {
    @JsonProp("platform") public String platform;
    @JsonProp("create_time") public long create_time;
    @JsonProp("user_info") public GarenaUserInfo user_info;
    @JsonProp("uid") public long uid;

    public GarenaPlatformAccount(BoundedAccount platformAccount) throws JSONException {
        this.platform = GarenaUtil.getSubChannelById(platformAccount.getPlatformType());
        this.create_time = platformAccount.getCreateTime();

        // user_info stays null when the SDK returns no account info, so readers of this object
        // must allow for its absence.
        if (platformAccount.getAccountInfo() != null) this.user_info = new GarenaUserInfo(platformAccount.getAccountInfo());
        this.uid = 0;

        // uid stays 0 when the SDK's uid string is null, empty, non-numeric or outside the long
        // range; the failure is only logged.
        try {
            this.uid = Long.parseLong(platformAccount.getUid());
        } catch (NumberFormatException e) {
            INTLLog.e("GarenaPlatformAccount Invalid integer input");
        }
    }

    /** The same fields read from one "bounded_accounts" entry of a binding response. */
    public GarenaPlatformAccount(JSONObject json) throws JSONException {
        super(json);
        this.platform = GarenaUtil.getSubChannelById(json.optInt("platform"));
        this.create_time = json.optLong("create_time");
        JSONObject accountInfo = json.optJSONObject("user_info");
        this.user_info = accountInfo == null ? null : new GarenaUserInfo(accountInfo);
        this.uid = 0;
        try {
            this.uid = Long.parseLong(json.optString("uid"));
        } catch (NumberFormatException e) {
            INTLLog.e("GarenaPlatformAccount Invalid integer input");
        }
    }
}
