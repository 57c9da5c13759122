/*
 * Binder contract for an extension service that reports a status, takes key/value properties,
 * answers string queries, hands out binders, accepts an attached binder with a string, and
 * registers or unregisters AppEventCallback listeners. Stub.onTransact checks the interface token
 * and reads the arguments in the proxy's write order. It then calls the method and writes
 * writeNoException before the result, so the proxy's readException can rethrow remote failures.
 * asInterface picks the in-process object or a MagtExtensionProxy.
 */
package com.mediatek.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Transaction codes: getStatus 201, register 202, unregister 203, setProperty 204, attach 205,
 * query 206, getService 207. These must match MagtExtensionProxy exactly.
 */
public interface MagtExtension extends IInterface {
    int attach(String s, IBinder binder) throws RemoteException;
    int getStatus() throws RemoteException;
    IBinder getService(String name) throws RemoteException;
    int query(String s) throws RemoteException;
    int register(AppEventCallback callback) throws RemoteException;
    void setProperty(String key, String value) throws RemoteException;
    int unregister(AppEventCallback callback) throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements com.mediatek.ipc.MagtExtension {


        public static com.mediatek.ipc.MagtExtension asInterface(android.os.IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // The local object is returned when the binder lives in this process, avoiding
            // parceling entirely.
            android.os.IInterface iface = iBinder.queryLocalInterface("com.mediatek.magtext.IMagtExtension");
            if (iface != null && iface instanceof com.mediatek.ipc.MagtExtension) {
                return (com.mediatek.ipc.MagtExtension) iface;
            }
            return new com.mediatek.ipc.MagtExtensionProxy(iBinder);
        }

        public static com.mediatek.ipc.MagtExtension getDefaultImpl() {
            return com.mediatek.ipc.MagtExtensionProxy.defaultImpl;
        }
        @Override
        public boolean onTransact(int code, Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Descriptor queries are answered first and read nothing from the data parcel.
                case (android.os.IBinder.INTERFACE_TRANSACTION): {
                      reply.writeString("com.mediatek.magtext.IMagtExtension");
                      return true;
                }
            }
            switch (code) {
                case 207: {
                    // enforceInterface throws when the token differs from this descriptor, so a
                    // mismatched client fails before any argument is read.
                    data.enforceInterface("com.mediatek.magtext.IMagtExtension");
                    java.lang.String s = data.readString();
                    android.os.IBinder result = this.getService(s);
                    reply.writeNoException();
                    // A null result is written as a null binder and reaches the proxy as null.
                    reply.writeStrongBinder(result);
                    return true;
                }
                case 206: {
                    data.enforceInterface("com.mediatek.magtext.IMagtExtension");
                    java.lang.String s = data.readString();
                    int result = this.query(s);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case 205: {
                    data.enforceInterface("com.mediatek.magtext.IMagtExtension");
                    java.lang.String s = data.readString();
                    android.os.IBinder binder = data.readStrongBinder();
                    int result = this.attach(s, binder);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 204: {
                    data.enforceInterface("com.mediatek.magtext.IMagtExtension");
                    java.lang.String key = data.readString();
                    java.lang.String value = data.readString();
                    // There is no writeNoException and no result here, because the proxy sends
                    // setProperty one-way with no reply parcel.
                    this.setProperty(key, value);
                    return true;
                }
                case 203: {
                    data.enforceInterface("com.mediatek.magtext.IMagtExtension");
                    IBinder b = data.readStrongBinder();
                    // A null binder stays null. Otherwise asInterface yields either a local
                    // callback or an AppEventCallbackProxy that calls back into the sending
                    // process.
                    AppEventCallback iAppEventCallback = (b == null) ? null : AppEventCallback.Stub.asInterface(b) ;
                    int result = this.unregister(iAppEventCallback);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 202: {
                    data.enforceInterface("com.mediatek.magtext.IMagtExtension");
                    IBinder b = data.readStrongBinder();
                    AppEventCallback iAppEventCallback = (b == null) ? null : com.mediatek.ipc.AppEventCallback.Stub.asInterface(b);
                    int result = this.register(iAppEventCallback);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 201: {
                    data.enforceInterface("com.mediatek.magtext.IMagtExtension");
                    int result = this.getStatus();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
            }
            // Codes outside 201-207 go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }

}
