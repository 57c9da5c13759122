package com.vallera.oversea.newapi.response;

/** Receives a product query's result as JSON text. */
public interface InfoCallback {
    void callback(String info);
}
