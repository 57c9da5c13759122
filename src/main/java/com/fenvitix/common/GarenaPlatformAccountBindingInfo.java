/*
 * Builds an account binding record from JSON, converting numeric platform IDs to sub-channel names
 * and wrapping each bound account entry in a GarenaPlatformAccount.
 */
package com.fenvitix.common;

import android.text.TextUtils;

import com.fenvitix.tools.json.JsonList;
import com.fenvitix.tools.json.JsonProp;
import com.fenvitix.tools.json.JsonSerializable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GarenaPlatformAccountBindingInfo extends JsonSerializable {
    @JsonList("java.lang.String")
    @JsonProp("available_platforms")
    public List<String> available_platforms = new ArrayList<>();

    @JsonList("com.fenvitix.common.GarenaPlatformAccount")
    @JsonProp("bounded_accounts")
    public List<GarenaPlatformAccount> bounded_accounts;

    @JsonProp("primary_platform")
    public String primary_platform;

    public GarenaPlatformAccountBindingInfo(JSONObject obj ,String primary) throws JSONException {
        super(obj);
        JSONArray availablePlatforms = obj.getJSONArray("available_platforms");
        for(int pos = 0 ; pos < availablePlatforms.length() ;pos++){
            String platform = GarenaUtil.getSubChannelById(availablePlatforms.getInt(pos));
            // IDs that getSubChannelById maps to null or an empty string are dropped, so this list
            // can be shorter than the JSON array.
            if (!TextUtils.isEmpty(platform)) this.available_platforms.add(platform);
        }
        this.bounded_accounts = new ArrayList<>();
        JSONArray boundedList = obj.getJSONArray("bounded_accounts");
        for(int i=0;i<boundedList.length();i++){
            JSONObject item = boundedList.getJSONObject(i);
            GarenaPlatformAccount garenaPlatformAccount = new GarenaPlatformAccount(item);
            this.bounded_accounts.add(garenaPlatformAccount);
        }
        // The primary platform comes from the caller, not from obj.
        this.primary_platform = primary;
    }
}
