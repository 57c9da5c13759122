package com.fenvitix.api.auth;

/** The account profile that the native INTLAuth.modifyProfile and register take. */
public class INTLAccountProfile {
    public String user_name_ = "";
    public String birthday_ = "";
    public String region_ = "";
    public String lang_type_ = "";
    public String extra_json_ = "";
}
