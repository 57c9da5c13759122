package com.fenvitix.api.detect_network;

/** An observer type that a native INTLTools call takes; the native side calls it. */
public interface INTLDetectNetworkObserver {
}
