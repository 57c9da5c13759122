/*
 * Client side of AppEventCallback: onAppEvent packs its arguments behind the interface token and
 * sends transaction 2 to the remote binder.
 */
package com.mediatek.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AppEventCallbackProxy implements AppEventCallback {
    public final IBinder remote;
    /**
     * Shared fallback, read through Stub.getDefaultImpl, and used only when the remote transact
     * returns false.
     */
    public static AppEventCallback defaultImpl;

    public AppEventCallbackProxy(IBinder binder) {
        this.remote = binder;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    @Override
    public final void onAppEvent(String pkg, String activity, int a, int b, int c) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.mediatek.magtext.IAppEventCallback");
            data.writeString(pkg);
            data.writeString(activity);
            data.writeInt(a);
            data.writeInt(b);
            data.writeInt(c);
            // Flag 0x1 makes the call one-way, so no reply parcel is passed and nothing is read
            // back.
            if (!this.remote.transact(0x2, data, null, 0x1) && AppEventCallback.Stub.getDefaultImpl() != null) {
                AppEventCallback.Stub.getDefaultImpl().onAppEvent(pkg, activity, a, b, c);
            }
        } finally {
            data.recycle();
        }
    }
}
