/*
 * Holds a user's nickname, gender code and icon, read from JSON by the second constructor.
 */
package com.fenvitix.common;

import com.fenvitix.tools.json.JsonProp;
import com.fenvitix.tools.json.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public class GarenaUserInfo extends JsonSerializable {
    @JsonProp("nickname")
    public String nickname;

    @JsonProp("gender")
    public int gender;

    @JsonProp("icon")
    public String icon;

    public GarenaUserInfo(){

    }

    /**
     * getString and getInt throw JSONException if a key is absent, so all three keys must be
     * present.
     */
    public GarenaUserInfo(JSONObject json) throws JSONException {
        super(json);
        this.nickname = json.getString("nickname");
        this.gender = json.getInt("gender");
        this.icon = json.getString("icon");
    }
}
