package com.fenvitix.core.interfaces;

/** Receives each new push token. */
public interface INewToken {
    void onNewToken(String token);
}
