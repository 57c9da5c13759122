package com.fenvitix.api.auth;

import com.fenvitix.api.INTLResult;

/** A login result of the INTL account system. */
public class INTLAuthResult extends INTLResult {
    public String openid_ = "";
    public int first_login_;
    /** JSON with the channel's token and uid. */
    public String channel_info_ = "";

    public INTLAuthResult() {
    }

    public INTLAuthResult(int methodId, int retCode, String retMsg, int thirdCode, String thirdMsg) {
        super(methodId, retCode, thirdCode, thirdMsg);
        ret_msg_ = retMsg;
    }

    public INTLAuthResult(int methodId, int retCode, int thirdCode, String thirdMsg) {
        super(methodId, retCode, thirdCode, thirdMsg);
    }
}
