/*
 * Binder interface of the vendor's "oiface" system service. Stub is the service side, Proxy the
 * client side of another process; both use the transaction codes below.
 */
package com.belmeno.mgpa.vendor.utils;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OifaceServiceInterface extends IInterface {
    String getOifaceVersion() throws RemoteException;

    String getSystemInfo(String request) throws RemoteException;

    void updateGameInfo(String jsonData) throws RemoteException;

    /**
     * Registration returns nothing here. confirmRegistration is a separate transaction with no
     * argument.
     */
    void registerGameCallback(OifaceCallback callback) throws RemoteException;

    void confirmRegistration() throws RemoteException;

    abstract class Stub extends Binder implements OifaceServiceInterface {
        /**
         * The Proxy writes this as its token and the Stub checks it with enforceInterface, so both
         * sides must use the same string.
         */
        public static final String DESCRIPTOR = "com.oppo.oiface.IOIfaceService";
        /**
         * The codes run consecutively from FIRST_CALL_TRANSACTION. onTransact's range check uses
         * getOifaceVersion as the lowest and confirmRegistration as the highest, so adding a
         * method means widening it.
         */
        static final int TRANSACTION_getOifaceVersion = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getSystemInfo = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_updateGameInfo = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_registerGameCallback = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_confirmRegistration = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes outside the five go to Binder's own handling.
            if (code < TRANSACTION_getOifaceVersion || code > TRANSACTION_confirmRegistration) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // The header is written before any result, matching readException in the Proxy.
            reply.writeNoException();
            switch (code) {
                case TRANSACTION_getOifaceVersion:
                    reply.writeString(getOifaceVersion());
                    break;
                case TRANSACTION_getSystemInfo:
                    reply.writeString(getSystemInfo(data.readString()));
                    break;
                case TRANSACTION_updateGameInfo:
                    updateGameInfo(data.readString());
                    break;
                // The binder is wrapped by OifaceCallback.asInterface. The implementation
                // therefore gets either the in-process object or a wrapper that forwards events as
                // one-way transactions. A null binder becomes null.
                case TRANSACTION_registerGameCallback:
                    IBinder callback = data.readStrongBinder();
                    registerGameCallback(OifaceCallback.asInterface(callback));
                    break;
                // Only TRANSACTION_confirmRegistration can reach this branch, given the range
                // check.
                default:
                    confirmRegistration();
                    break;
            }
            return true;
        }

        static class Proxy implements OifaceServiceInterface {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Unlike a reply-returning helper, this one reads the result itself and recycles both
             * parcels in the finally block, so no caller has to release anything. It checks
             * dataAvail after the header so that void transactions return null instead of reading.
             * For example, updateGameInfo's reply holds only the no-exception header, so dataAvail
             * is 0 and the result is null.
             */
            private String call(int code, String argument, IBinder binder) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (argument != null) {
                        data.writeString(argument);
                    }
                    if (binder != null) {
                        data.writeStrongBinder(binder);
                    }
                    // Flags 0 make this a two-way call, which blocks until the service has
                    // replied.
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.dataAvail() > 0 ? reply.readString() : null;
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            @Override
            public String getOifaceVersion() throws RemoteException {
                return call(TRANSACTION_getOifaceVersion, null, null);
            }

            @Override
            public String getSystemInfo(String request) throws RemoteException {
                return call(TRANSACTION_getSystemInfo, request, null);
            }

            @Override
            public void updateGameInfo(String jsonData) throws RemoteException {
                // The void methods discard the null that call returns.
                call(TRANSACTION_updateGameInfo, jsonData, null);
            }

            @Override
            public void registerGameCallback(OifaceCallback callback) throws RemoteException {
                // OifaceCallback is itself a Binder, so it is written with writeStrongBinder and
                // read on the other side with readStrongBinder.
                call(TRANSACTION_registerGameCallback, null, callback);
            }

            @Override
            public void confirmRegistration() throws RemoteException {
                call(TRANSACTION_confirmRegistration, null, null);
            }
        }
    }
}
