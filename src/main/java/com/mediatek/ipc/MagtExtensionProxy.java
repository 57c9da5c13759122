/*
 * Client side of MagtExtension. Each method fills a data parcel with the interface token and its
 * arguments, then sends the matching transaction code to the remote binder. For two-way calls it
 * rethrows any remote exception before reading the result. When transact returns false and
 * defaultImpl is set, the call is forwarded to it instead. Parcels come from Parcel.obtain and are
 * recycled in finally blocks, so none outlives its call; setProperty is the only one-way call.
 */
package com.mediatek.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class MagtExtensionProxy implements MagtExtension {
    /**
     * Static fallback shared by all proxies and read through Stub.getDefaultImpl. While it is
     * null, a false transact falls through to the normal reply reading.
     */
    public static com.mediatek.ipc.MagtExtension defaultImpl;
    /**
     * Binder of the service side; asBinder returns it so this proxy can itself be written into a
     * parcel.
     */
    public final android.os.IBinder remote;

    public MagtExtensionProxy(android.os.IBinder binder) {
        this.remote = binder;
    }

    @Override
    public android.os.IBinder asBinder() {
        return this.remote;
    }

    public final int attach(String s, android.os.IBinder binder) throws android.os.RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.mediatek.magtext.IMagtExtension");
            data.writeString(s);
            data.writeStrongBinder(binder);
            // Flag 0 makes this a blocking two-way call. The stub's case 205 reads the string and
            // then the binder, in this order.
            boolean transact = this.remote.transact(205, data, reply, 0);
            if (!transact) {
                if (Stub.getDefaultImpl() != null) {
                    return Stub.getDefaultImpl().attach(s, binder);
                }
            }
            // readException consumes the header written by writeNoException, or rethrows the
            // exception the service wrote instead. It must come before readInt, or readInt would
            // return that header rather than the result.
            reply.readException();
            return reply.readInt();
        } finally {
            // Both parcels are recycled even when the call throws, and neither may be used
            // afterwards.
            reply.recycle();
            data.recycle();
        }
    }

    public final int getStatus() throws android.os.RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.mediatek.magtext.IMagtExtension");
            // Only the interface token is sent; the stub's case 201 reads nothing else.
            boolean transact = this.remote.transact(201, data, reply, 0);
            if (!transact) {
                if (Stub.getDefaultImpl() != null) {
                    return Stub.getDefaultImpl().getStatus();
                }
            }
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public android.os.IBinder getService(java.lang.String s) throws android.os.RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.mediatek.magtext.IMagtExtension");
            data.writeString(s);
            boolean transact = this.remote.transact(207, data, reply, 0);
            if (!transact) {
                if (Stub.getDefaultImpl() != null) {
                    return Stub.getDefaultImpl().getService(s);
                }
            }
            reply.readException();
            // This may be null when the service returned no binder.
            return reply.readStrongBinder();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public final int query(String s) throws android.os.RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.mediatek.magtext.IMagtExtension");
            data.writeString(s);
            boolean transact = this.remote.transact(206, data, reply, 0);
            if (!transact) {
                if (Stub.getDefaultImpl() != null) {
                    return Stub.getDefaultImpl().query(s);
                }
            }
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public final int register(AppEventCallback iAppEventCallback) throws android.os.RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.mediatek.magtext.IMagtExtension");
            // A null callback is sent as a null binder, and the stub turns it back into null.
            data.writeStrongBinder(iAppEventCallback != null ? iAppEventCallback.asBinder() : null);
            boolean transact = this.remote.transact(202, data, reply, 0);
            if (!transact) {
                if (Stub.getDefaultImpl() != null) {
                    return Stub.getDefaultImpl().register(iAppEventCallback);
                }
            }
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public final void setProperty(String key, String value) throws android.os.RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.mediatek.magtext.IMagtExtension");
            data.writeString(key);
            data.writeString(value);
            // Flag 1 is one-way: the call returns without waiting, no reply parcel exists, and
            // failures inside the service are not reported back.
            boolean transact = this.remote.transact(204, data, null, 1);
            if (!transact) {
                if (Stub.getDefaultImpl() != null) {
                    Stub.getDefaultImpl().setProperty(key, value);
                }
            }

        } finally {
            data.recycle();
        }
    }

    public final int unregister(AppEventCallback iAppEventCallback) throws android.os.RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.mediatek.magtext.IMagtExtension");
            data.writeStrongBinder(iAppEventCallback != null ? iAppEventCallback.asBinder() : null);
            boolean transact = this.remote.transact(203, data, reply, 0);
            if (!transact) {
                if (Stub.getDefaultImpl() != null) {
                    return Stub.getDefaultImpl().unregister(iAppEventCallback);
                }
            }
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
