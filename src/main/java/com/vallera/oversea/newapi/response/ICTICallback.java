package com.vallera.oversea.newapi.response;

/** Receives a result code with its text. */
public interface ICTICallback {
    void callback(int retCode, String info);
}
