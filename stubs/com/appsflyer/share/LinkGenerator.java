/* Stand-in for AppsFlyer's LinkGenerator (com.appsflyer.share): collects the invite link's parameters. The OneLink
   service that makes the link cannot be reached, so generateLink answers onResponseError. */
package com.appsflyer.share;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class LinkGenerator {
    private final Map<String, String> userParams = new HashMap<>();
    private String campaign;
    private String channel;

    public LinkGenerator addParameter(String key, String value) {
        userParams.put(key, value);
        return this;
    }

    public LinkGenerator setCampaign(String campaign) {
        this.campaign = campaign;
        return this;
    }

    public LinkGenerator setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public Map<String, String> getUserParams() {
        return userParams;
    }

    public void generateLink(Context context, ResponseListener listener) {
        listener.onResponseError("OneLink service unreachable (campaign " + campaign + ", channel " + channel + ")");
    }

    public interface ResponseListener {
        void onResponse(String link);

        void onResponseError(String error);
    }
}
