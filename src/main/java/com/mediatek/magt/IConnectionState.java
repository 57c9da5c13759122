package com.mediatek.magt;

/** Told when the extension service registration connects and when it is released or dies. */
public interface IConnectionState {
    void OnConnected();

    void OnDisconnected();
}
