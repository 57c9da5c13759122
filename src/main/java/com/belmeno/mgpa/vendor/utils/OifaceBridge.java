/*
 * SdkBridge for a system service whose interface is assigned from outside by OifaceVendor rather
 * than bound here. Its methods read service, return null or do nothing while it is null, and clear
 * it on DeadObjectException. callbackStub relays service events to the GameInfoCallback last
 * passed to setCallback.
 */
package com.belmeno.mgpa.vendor.utils;

import android.os.DeadObjectException;

public final class OifaceBridge extends SdkBridge {

    public OifaceServiceInterface service = null;
    public BridgeConnectionListener listener = null;
    public GameInfoCallback gameInfoCallback = null;

    public final OifaceCallback callbackStub = new OifaceCallback() {
        @Override
        public void onCallback(final int code, final String data) {
            if (gameInfoCallback != null) {
                gameInfoCallback.onCallback(code, data);
            }
        }
    };

    @Override
    public String getSdkVersion() {
        if (service == null)
            return null;
        try {
            // Concatenation yields "null:4.1" even for a null remote version, so null comes back
            // only when unbound or on an exception.
            return service.getOifaceVersion() + ":4.1";
        } catch (DeadObjectException e) {
            e.toString();
            service = null;
        } catch (Throwable e) {
            e.toString();
        }
        return null;
    }

    @Override
    public String getSdkInfo() {
        // Always null, so the strategy-support info reported after binding is null for this
        // bridge.
        return null;
    }

    @Override
    public String querySystemData(String jsonData) {
        if (service == null)
            return null;
        try {
            return service.getSystemInfo(jsonData);
        } catch (DeadObjectException e) {
            e.toString();
            service = null;
        } catch (Throwable e) {
            e.toString();
        }
        return null;
    }

    @Override
    public void updateGameInfo(String jsonData) {
        if (service == null)
            return;
        try {
            service.updateGameInfo(jsonData);
        } catch (DeadObjectException e) {
            e.toString();
            service = null;
        } catch (Throwable e) {
            e.toString();
        }
    }

    @Override
    public void setCallback(GameInfoCallback callback) {
        // Only stores the callback; callbackStub is registered with the service at lookup time in
        // OifaceVendor.
        gameInfoCallback = callback;
    }
}
