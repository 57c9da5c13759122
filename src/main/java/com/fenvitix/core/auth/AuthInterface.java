package com.fenvitix.core.auth;

import com.fenvitix.api.INTLBaseParams;

/** A login channel plugin, created by the INTL core by class name with the request's sequence id. */
public interface AuthInterface {
    void login(INTLBaseParams params, String permissions);

    void logout(INTLBaseParams params);

    int getAuthOverTime();
}
