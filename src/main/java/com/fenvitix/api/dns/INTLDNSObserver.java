package com.fenvitix.api.dns;

/** An observer type that a native INTLTools call takes; the native side calls it. */
public interface INTLDNSObserver {
}
