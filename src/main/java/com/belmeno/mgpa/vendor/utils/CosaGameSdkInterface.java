/*
 * Binder interface of the vendor's game-manager service (com.oplus.cosa). Stub is the service
 * side, Proxy the client side of another process; both use the transaction codes below.
 */
package com.belmeno.mgpa.vendor.utils;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CosaGameSdkInterface extends IInterface {
    String getVersion() throws RemoteException;

    String querySupportInfo() throws RemoteException;

    String getSystemInfo(String request) throws RemoteException;

    void updateGameInfo(String jsonData) throws RemoteException;

    void enableCallback() throws RemoteException;

    boolean registerGameCallback(CosaCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements CosaGameSdkInterface {
        /**
         * The Proxy writes this as the interface token and the Stub checks it with
         * enforceInterface. If the two sides used different strings, enforceInterface would throw
         * a SecurityException.
         */
        public static final String DESCRIPTOR = "com.oplus.cosa.gamemanagersdk.ICosaGameSdkService";
        /**
         * The codes run consecutively from FIRST_CALL_TRANSACTION. The range check in onTransact
         * depends on getVersion being the lowest and registerGameCallback the highest, so a new
         * method must widen that range.
         */
        static final int TRANSACTION_getVersion = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_querySupportInfo = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getSystemInfo = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_updateGameInfo = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_enableCallback = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_registerGameCallback = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            // Registers this object under DESCRIPTOR, so that queryLocalInterface with that string
            // returns it inside the same process.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes outside the six, such as the framework's own transactions, are handed to
            // Binder's default handling.
            if (code < TRANSACTION_getVersion || code > TRANSACTION_registerGameCallback) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // The no-exception header goes ahead of any result. This matches the Proxy, which
            // calls readException before it reads the value.
            reply.writeNoException();
            switch (code) {
                case TRANSACTION_getVersion:
                    reply.writeString(getVersion());
                    break;
                case TRANSACTION_querySupportInfo:
                    reply.writeString(querySupportInfo());
                    break;
                case TRANSACTION_getSystemInfo:
                    reply.writeString(getSystemInfo(data.readString()));
                    break;
                case TRANSACTION_updateGameInfo:
                    updateGameInfo(data.readString());
                    break;
                case TRANSACTION_enableCallback:
                    enableCallback();
                    break;
                // Only TRANSACTION_registerGameCallback can reach this branch, because the range
                // check above leaves no other code.
                default:
                    IBinder callback = data.readStrongBinder();
                    // The incoming binder is wrapped by CosaCallback.asInterface before it is
                    // registered, and the boolean result goes back as the int 1 or 0.
                    reply.writeInt(registerGameCallback(CosaCallback.asInterface(callback)) ? 1 : 0);
                    break;
            }
            return true;
        }

        static class Proxy implements CosaGameSdkInterface {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Writes the token, then the string if it is non-null, then the binder if it is
             * non-null. A null argument therefore writes nothing at all, rather than a null
             * string. On success the reply parcel belongs to the caller, who must recycle it. On
             * failure it is recycled here before the exception is rethrown. The data parcel is
             * always recycled.
             */
            private Parcel call(int code, String argument, IBinder binder) throws RemoteException {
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
                    // Flags 0 make this a two-way call, which blocks until the service replies.
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception that the service wrote into the reply. Otherwise it
                    // steps past the header, so the next read gets the result.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            /**
             * Reads the single string that follows the header and releases the reply parcel.
             */
            private String callForString(int code, String argument) throws RemoteException {
                Parcel reply = call(code, argument, null);
                String result = reply.readString();
                reply.recycle();
                return result;
            }

            @Override
            public String getVersion() throws RemoteException {
                return callForString(TRANSACTION_getVersion, null);
            }

            @Override
            public String querySupportInfo() throws RemoteException {
                return callForString(TRANSACTION_querySupportInfo, null);
            }

            @Override
            public String getSystemInfo(String request) throws RemoteException {
                return callForString(TRANSACTION_getSystemInfo, request);
            }

            @Override
            public void updateGameInfo(String jsonData) throws RemoteException {
                // Void calls still wait for the reply, and only recycle it.
                call(TRANSACTION_updateGameInfo, jsonData, null).recycle();
            }

            @Override
            public void enableCallback() throws RemoteException {
                call(TRANSACTION_enableCallback, null, null).recycle();
            }

            @Override
            public boolean registerGameCallback(CosaCallback callback) throws RemoteException {
                // The callback itself is passed as the binder argument, since call takes an
                // IBinder.
                Parcel reply = call(TRANSACTION_registerGameCallback, null, callback);
                // Any nonzero int reads as true. The Stub writes only 1 or 0.
                boolean registered = reply.readInt() != 0;
                reply.recycle();
                return registered;
            }
        }
    }
}
