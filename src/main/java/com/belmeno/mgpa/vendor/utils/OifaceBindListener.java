/*
 * Wraps an adapter's connection listener. On success it stores the bridge and the OIFACE type in
 * the shared holder before passing the event on, so the listener can already use the holder. On
 * failure it sets the type to NONE first.
 */
package com.belmeno.mgpa.vendor.utils;

/** Puts the connected bridge into the holder before the adapter's listener probes it. */
public class OifaceBindListener implements BridgeConnectionListener {
    private final VendorHolder holder;
    private final OifaceBridge bridge;
    private final BridgeConnectionListener listener;

    public OifaceBindListener(VendorHolder holder, OifaceBridge bridge, BridgeConnectionListener listener) {
        this.holder = holder;
        this.bridge = bridge;
        this.listener = listener;
    }

    @Override
    public void onBindSuccess() {
        holder.sdkBridge = bridge;
        holder.bridgeType = OppoBridgeType.OIFACE;
        listener.onBindSuccess();
    }

    @Override
    public void onBindFailed() {
        holder.bridgeType = OppoBridgeType.NONE;
        listener.onBindFailed();
    }
}
