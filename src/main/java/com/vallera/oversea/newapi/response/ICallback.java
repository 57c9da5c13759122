package com.vallera.oversea.newapi.response;

/** Receives a result code. */
public interface ICallback {
    void callback(int retCode);
}
