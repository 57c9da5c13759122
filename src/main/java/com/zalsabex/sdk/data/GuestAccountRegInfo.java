package com.zalsabex.sdk.data;

/**
 * What a guest account is registered with.
 */
public class GuestAccountRegInfo {
    public String password;
    public String app_id;
    public String source;
    public String app_key;
}
