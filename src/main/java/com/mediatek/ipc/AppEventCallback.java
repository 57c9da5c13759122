/*
 * Carries one app event notification (two strings and three ints) over Binder. Stub.asInterface
 * returns the in-process object when the binder was created locally, and otherwise wraps the
 * binder in AppEventCallbackProxy. On the receiving side, Stub.onTransact unpacks transaction 2
 * and calls onAppEvent.
 */
package com.mediatek.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AppEventCallback extends IInterface {
    public void onAppEvent(String s, String s1, int i, int j, int k) throws RemoteException;


    public static abstract class Stub extends Binder implements AppEventCallback {
        public static AppEventCallback getDefaultImpl() {
            return AppEventCallbackProxy.defaultImpl;
        }

        public static AppEventCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder from this same process yields its own implementation here, so the event is
            // delivered without parceling.
            IInterface iface = binder.queryLocalInterface("com.mediatek.magtext.IAppEventCallback");
            if ((iface != null) && (iface instanceof AppEventCallback)) {
                return (AppEventCallback) iface;
            }
            return new AppEventCallbackProxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 2) {
                // This code is IBinder.INTERFACE_TRANSACTION, which is answered with the
                // descriptor and reads nothing from data.
                if (code != 1598968902) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString("com.mediatek.magtext.IAppEventCallback");
                return true;
            }
            // Fields are read in the exact order the proxy writes them. No reply is written
            // because the proxy sends this call one-way.
            data.enforceInterface("com.mediatek.magtext.IAppEventCallback");
            String pkg = data.readString();
            String activity = data.readString();
            int type = data.readInt();
            int arg1 = data.readInt();
            int arg2 = data.readInt();
            this.onAppEvent(pkg, activity, type, arg1, arg2);
            return true;

        }
    }
}
