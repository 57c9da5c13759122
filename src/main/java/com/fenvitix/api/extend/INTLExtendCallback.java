package com.fenvitix.api.extend;

/** Callback types of the native Se* calls of INTLAuth; the native side calls them. */
public interface INTLExtendCallback {
    interface SeSessionIdCallback {
    }

    interface SeTokenCallback {
    }

    interface SeCreateWorldCallback {
    }

    interface SeUserInfoCallback {
    }
}
