package com.fenvitix.api.auth;

/** The observer that the native INTLAuth.setAuthObserver takes; the native side calls it. */
public interface INTLAuthObserver {
}
