/* Stand-in for AppsFlyer's DeepLink (com.appsflyer.deeplink): the click event of a deep link. */
package com.appsflyer.deeplink;

import org.json.JSONObject;

public class DeepLink {
    private final JSONObject clickEvent;

    public DeepLink(JSONObject clickEvent) {
        this.clickEvent = clickEvent;
    }

    public Boolean isDeferred() {
        return clickEvent.has("is_deferred") ? clickEvent.optBoolean("is_deferred") : null;
    }

    public JSONObject getClickEvent() {
        return clickEvent;
    }

    public String getCampaignId() {
        return getStringValue("campaign_id");
    }

    public String getDeepLinkValue() {
        return getStringValue("deep_link_value");
    }

    public String getStringValue(String key) {
        return clickEvent.has(key) ? clickEvent.optString(key) : null;
    }

    @Override
    public String toString() {
        return clickEvent.toString();
    }
}
