package com.fenvitix.api.reward;

/** An observer type that a native INTLTools call takes; the native side calls it. */
public interface INTLBindRewardObserver {
}
