/*
 * Parses a recall-tokens reply into its error text and a list of RecallToken objects, each built
 * with RecallToken.parse.
 */
package com.zalsabex.sdk.networking.model;

import com.zalsabex.sdk.helper.BBLogger;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecallTokenResponse extends BaseResponse {

    @SerializedName("tokens")
    private List<RecallToken> tokens = Collections.emptyList();

    public static RecallTokenResponse parse(JSONObject obj) {
        RecallTokenResponse response = new RecallTokenResponse();
        // The null fallback keeps error null, instead of empty, when the key is absent.
        response.error = obj.optString("error", null);

        JSONArray tokens = obj.optJSONArray("tokens");

        if (tokens == null) {
            return response;
        }

        try {
            List<RecallToken> tokenList = new ArrayList<>(tokens.length());

            for (int i=0; i<tokens.length(); i++) {
                // getJSONObject throws on a slot that is not an object. The exception is caught
                // and logged, setTokens is skipped, and the whole list stays empty.
                tokenList.add(RecallToken.parse(tokens.getJSONObject(i)));
            }

            response.setTokens(tokenList);

        } catch (JSONException e) {
            BBLogger.e(e);
        }


        return response;
    }

    public List<RecallToken> getTokens() {
        return tokens;
    }

    public void setTokens(List<RecallToken> tokens) {
        this.tokens = tokens;
    }
}
