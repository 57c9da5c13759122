/*
 * The builder collects string parameters into a map, and Build wraps that map. getParams returns a
 * copy with the app's package name added, so each query carries the package name without storing
 * it in the request.
 */
package com.ixtefen.pay.android.data;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Query for the names and validity of the user's rebate cards.
 */
public class GGRebateOptionsRequest {
    private final Map<String, String> params;

    /**
     * Keeps the builder's map itself, so setters called on the same builder after Build also
     * change this request.
     */
    private GGRebateOptionsRequest(Map<String, String> params) {
        this.params = params;
    }

    public Map<String, String> getParams(Context context) {
        // Copying keeps package_name out of the stored map and gives each caller its own map.
        Map<String, String> result = new HashMap<>(params);
        // Always set from the context, replacing any earlier package_name value.
        result.put("package_name", context.getPackageName());
        return result;
    }

    public static class GGRebateOptionsRequestBuilder {
        private final Map<String, String> params = new HashMap<>();

        /**
         * Each setter writes one key, so calling it again replaces the earlier value.
         */
        public GGRebateOptionsRequestBuilder setAppId(String appId) {
            params.put("app_id", appId);
            return this;
        }

        public GGRebateOptionsRequestBuilder setOpenId(String openId) {
            params.put("open_id", openId);
            return this;
        }

        public GGRebateOptionsRequestBuilder setPlatform(Integer platform) {
            // String.valueOf turns a null platform into the text "null".
            params.put("platform", String.valueOf(platform));
            return this;
        }

        public GGRebateOptionsRequestBuilder setToken(String token) {
            params.put("access_token", token);
            return this;
        }

        public GGRebateOptionsRequestBuilder setServerId(int serverId) {
            params.put("app_server_id", String.valueOf(serverId));
            return this;
        }

        public GGRebateOptionsRequestBuilder setRoleId(int roleId) {
            params.put("app_role_id", String.valueOf(roleId));
            return this;
        }

        public GGRebateOptionsRequestBuilder setRebateIds(List<Long> rebateIds) {
            // Ids are joined with commas; for example, [3, 7] becomes "3,7".
            params.put("rebate_ids", TextUtils.join(",", rebateIds));
            return this;
        }

        public GGRebateOptionsRequestBuilder setLocale(String locale) {
            params.put("locale", locale);
            return this;
        }

        /**
         * Build works with no setters called; getParams then returns only package_name.
         */
        public GGRebateOptionsRequest Build() {
            return new GGRebateOptionsRequest(params);
        }
    }
}
