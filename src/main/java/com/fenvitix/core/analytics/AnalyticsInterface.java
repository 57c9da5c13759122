package com.fenvitix.core.analytics;

import com.fenvitix.api.auth.INTLAuthResult;

import java.util.HashMap;

/** An analytics plugin, created by the INTL core by class name. */
public interface AnalyticsInterface {
    void init();

    String getUAID();

    void reportEvent(String seqId, String eventName, HashMap<String, String> params, String extraJson);

    void reportRevenue(String seqId, String eventName, String currency, String revenue, HashMap<String, String> params,
            String extraJson);

    void onLoginNotify(INTLAuthResult authResult);

    void onLogoutNotify();

    default void setConsent(String consent) {
    }
}
