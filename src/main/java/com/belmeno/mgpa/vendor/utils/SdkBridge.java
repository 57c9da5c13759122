package com.belmeno.mgpa.vendor.utils;

/** A connected vendor service, as the vendor adapters use it. */
public abstract class SdkBridge {
    public abstract String getSdkVersion();

    public abstract String getSdkInfo();

    public abstract String querySystemData(String jsonData);

    public abstract void updateGameInfo(String jsonData);

    public abstract void setCallback(GameInfoCallback callback);
}
