package com.mediatek.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class MagtExtensionProxy implements MagtExtension {
    public static com.mediatek.ipc.MagtExtension defaultImpl;
    public final android.os.IBinder remote;

    public MagtExtensionProxy(android.os.IBinder binder) {
        this.remote = binder;
    }

    @Override
    public android.os.IBinder asBinder() {
        return this.remote;
    }

    public final int attach(String s, android.os.IBinder binder) throws android.os.RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
            parcel.writeInterfaceToken("com.mediatek.magtext.IMagtExtension");
            parcel.writeString(s);
            parcel.writeStrongBinder(binder);
            boolean transact = this.remote.transact(205, parcel, parcel2, 0);
            if (!transact) {
                if (Stub.getDefaultImpl() != null) {
                    return Stub.getDefaultImpl().attach(s, binder);
                }
            }
            parcel2.readException();
            return parcel2.readInt();
        } finally {
            parcel2.recycle();
            parcel.recycle();
        }
    }

    public final int getStatus() throws android.os.RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
            parcel.writeInterfaceToken("com.mediatek.magtext.IMagtExtension");
            boolean transact = this.remote.transact(201, parcel, parcel2, 0);
            if (!transact) {
                if (Stub.getDefaultImpl() != null) {
                    return Stub.getDefaultImpl().getStatus();
                }
            }
            parcel2.readException();
            return parcel2.readInt();
        } finally {
            parcel2.recycle();
            parcel.recycle();
        }
    }

    @Override
    public android.os.IBinder getService(java.lang.String s) throws android.os.RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
            parcel.writeInterfaceToken("com.mediatek.magtext.IMagtExtension");
            parcel.writeString(s);
            boolean transact = this.remote.transact(207, parcel, parcel2, 0);
            if (!transact) {
                if (Stub.getDefaultImpl() != null) {
                    return Stub.getDefaultImpl().getService(s);
                }
            }
            parcel2.readException();
            return parcel2.readStrongBinder();
        } finally {
            parcel2.recycle();
            parcel.recycle();
        }
    }

    public final int query(String s) throws android.os.RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
            parcel.writeInterfaceToken("com.mediatek.magtext.IMagtExtension");
            parcel.writeString(s);
            boolean transact = this.remote.transact(206, parcel, parcel2, 0);
            if (!transact) {
                if (Stub.getDefaultImpl() != null) {
                    return Stub.getDefaultImpl().query(s);
                }
            }
            parcel2.readException();
            return parcel2.readInt();
        } finally {
            parcel2.recycle();
            parcel.recycle();
        }
    }

    public final int register(AppEventCallback iAppEventCallback) throws android.os.RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
            parcel.writeInterfaceToken("com.mediatek.magtext.IMagtExtension");
            parcel.writeStrongBinder(iAppEventCallback != null ? iAppEventCallback.asBinder() : null);
            boolean transact = this.remote.transact(202, parcel, parcel2, 0);
            if (!transact) {
                if (Stub.getDefaultImpl() != null) {
                    return Stub.getDefaultImpl().register(iAppEventCallback);
                }
            }
            parcel2.readException();
            return parcel2.readInt();
        } finally {
            parcel2.recycle();
            parcel.recycle();
        }
    }

    public final void setProperty(String s, String s2) throws android.os.RemoteException {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInterfaceToken("com.mediatek.magtext.IMagtExtension");
            parcel.writeString(s);
            parcel.writeString(s2);
            boolean transact = this.remote.transact(204, parcel, null, 1);
            if (!transact) {
                if (Stub.getDefaultImpl() != null) {
                    Stub.getDefaultImpl().setProperty(s, s2);
                }
            }

        } finally {
            parcel.recycle();
        }
    }

    public final int unregister(AppEventCallback iAppEventCallback) throws android.os.RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
            parcel.writeInterfaceToken("com.mediatek.magtext.IMagtExtension");
            parcel.writeStrongBinder(iAppEventCallback != null ? iAppEventCallback.asBinder() : null);
            boolean transact = this.remote.transact(203, parcel, parcel2, 0);
            if (!transact) {
                if (Stub.getDefaultImpl() != null) {
                    return Stub.getDefaultImpl().unregister(iAppEventCallback);
                }
            }
            parcel2.readException();
            return parcel2.readInt();
        } finally {
            parcel2.recycle();
            parcel.recycle();
        }
    }
}
