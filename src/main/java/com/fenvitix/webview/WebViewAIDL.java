/*
 * Defines a Binder interface with two calls: getConfig returns a string for a key, and writeLog
 * passes a level and a text. Stub is the receiving side. It registers itself under DESCRIPTOR, and
 * onTransact dispatches each transaction code by checking the interface token, reading the
 * arguments in the caller's order, calling the abstract method and writing the reply.
 */
package com.fenvitix.webview;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The interface that the INTL web view process calls in the game process: read a config value, write a log line. */
public interface WebViewAIDL extends IInterface {
    String getConfig(String key) throws RemoteException;

    void writeLog(int level, String info) throws RemoteException;

    /** The service side: unpacks each call from its Parcel. */
    abstract class Stub extends Binder implements WebViewAIDL {
        static final String DESCRIPTOR = "com.fenvitix.webview.WebViewAIDL";
        /**
         * Both sides must agree on these codes; a new method takes the next code after the last
         * one.
         */
        static final int TRANSACTION_getConfig = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_writeLog = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Lets queryLocalInterface return this object to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getConfig:
                    // Throws SecurityException when the parcel's interface token is not
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order the caller wrote them: a key here, then an
                    // int and a string for writeLog.
                    String value = getConfig(data.readString());
                    // The no-exception marker precedes the result, which is the layout the caller
                    // reads back.
                    reply.writeNoException();
                    reply.writeString(value);
                    return true;
                case TRANSACTION_writeLog:
                    data.enforceInterface(DESCRIPTOR);
                    writeLog(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
