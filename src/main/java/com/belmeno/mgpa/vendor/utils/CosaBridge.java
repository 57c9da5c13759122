/*
 * Wraps a remote game-manager binder service behind the SdkBridge calls. bindCosaService starts an
 * asynchronous bind, and the connection object later stores the resulting interface in service,
 * registers callbackStub with it and then notifies listener. Every query and update method reads
 * the shared service field. Each returns null or does nothing while that field is null, and clears
 * it when the remote process has died, so later calls stay harmless until a new connection
 * arrives. Events from the service flow through callbackStub to whatever GameInfoCallback
 * setCallback stored last.
 */
package com.belmeno.mgpa.vendor.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.IInterface;

public final class CosaBridge extends SdkBridge {

    /**
     * Null until onServiceConnected runs, and set back to null on disconnect, binding death, null
     * binding or a DeadObjectException from any remote call.
     */
    public CosaGameSdkInterface service = null;
    public BridgeConnectionListener listener = null;
    public GameInfoCallback gameInfoCallback = null;

    /**
     * Registered with the service on connect, but it forwards nothing until setCallback stores
     * gameInfoCallback, so events arriving before that are dropped.
     */
    public final CosaCallback callbackStub = new CosaCallback() {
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
            // Appends a fixed ":4.1" suffix, so a remote "7" becomes "7:4.1". Because string
            // concatenation turns a null remote version into "null:4.1", this method returns null
            // only when unbound or when the call throws. Callers use that null as the availability
            // test.
            return service.getVersion() + ":4.1";
        } catch (DeadObjectException e) {
            e.toString();
            // A dead remote process leaves the binder unusable, so the reference is dropped and
            // later calls short-circuit instead of throwing again.
            service = null;
        } catch (Throwable e) {
            e.toString();
        }
        return null;
    }

    @Override
    public String getSdkInfo() {
        if (service == null)
            return null;
        try {
            return service.querySupportInfo();
        } catch (DeadObjectException e) {
            e.toString();
            service = null;
        } catch (Throwable e) {
            e.toString();
        }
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
        // Stored before the null check so an unbound bridge still keeps the callback;
        // enableCallback is sent only when a service exists.
        gameInfoCallback = callback;
        if (service == null)
            return;
        try {
            service.enableCallback();
        } catch (DeadObjectException e) {
            e.toString();
            service = null;
        } catch (Throwable e) {
            e.toString();
        }
    }

    public boolean bindCosaService(Context context, BridgeConnectionListener l) {
        if (context == null)
            return false;

        listener = l;
        Intent service = new Intent();
        // BIND_AUTO_CREATE starts the named service if it is not running. The boolean result only
        // says whether the bind was accepted; the interface itself arrives later through
        // connection.
        service.setComponent(new ComponentName("com.oplus.cosa", "com.oplus.cosa.gamemanagersdk.CosaGameSdkService"));
        boolean res;
        try {
            res = context.bindService(service, connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            res = false;
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Returns false when unbound or when the remote call throws, otherwise whatever
     * registerGameCallback answers.
     */
    public static boolean registerCallback(CosaBridge bridge) {
        if (bridge.service != null) {
            try {
                return bridge.service.registerGameCallback(bridge.callbackStub);
            } catch (DeadObjectException e) {
                e.toString();
                bridge.service = null;

            } catch (Throwable e) {
                e.toString();
            }
        }
        return false;
    }

    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Use the local implementation when in-process, otherwise wrap the binder in a proxy
            CosaGameSdkInterface connected;
            if (binder == null) {
                connected = null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("com.oplus.cosa.gamemanagersdk.ICosaGameSdkService");
                connected = localInterface != null && localInterface instanceof CosaGameSdkInterface
                        ? (CosaGameSdkInterface) localInterface
                        : new CosaGameSdkInterface.Stub.Proxy(binder);
            }
            service = connected;
            // Registration happens before the listener is told, so the service already holds
            // callbackStub when the listener's success path goes on to call setCallback.
            registerCallback(CosaBridge.this);
            if (listener != null)
                listener.onBindSuccess();
        }

        @Override
        public void onBindingDied(ComponentName name) {
            service = null;
            if (listener != null)
                listener.onBindFailed();
        }

        @Override
        public void onNullBinding(ComponentName name) {
            service = null;
            if (listener != null)
                listener.onBindFailed();
        }

        // All three loss cases clear service and report failure alike. If the system reconnects
        // later, onServiceConnected runs again, re-registers the stub and reports success again.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            service = null;
            if (listener != null)
                listener.onBindFailed();
        }
    };
}
