/*
 * Carries (code, data) events over Binder. A subclass implements onCallback, and onTransact
 * unpacks each incoming transaction into it. asInterface gives the sender something to call: the
 * same object when the binder lives in this process, or otherwise an anonymous wrapper that packs
 * code and data into a one-way transaction to the remote binder. Both ends handle the token, the
 * int and the string in that order.
 */
package com.belmeno.mgpa.vendor.utils;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Binder the vendor service calls back with (code, JSON data) events about the game. */
public abstract class OifaceCallback extends Binder implements IInterface {
    public static final String DESCRIPTOR = "com.oppo.oiface.IGameCallback";
    /**
     * This is the only code handled here. onTransact passes any other code to Binder.
     */
    static final int TRANSACTION_onCallback = IBinder.FIRST_CALL_TRANSACTION;

    public OifaceCallback() {
        attachInterface(this, DESCRIPTOR);
    }

    public abstract void onCallback(int code, String data);

    /** The callback binder is in-process, else one forwarding onCallback to it by transaction. */
    public static OifaceCallback asInterface(final IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        // queryLocalInterface finds the object that the constructor attached under DESCRIPTOR, and
        // only within this process.
        if (local instanceof OifaceCallback) {
            return (OifaceCallback) local;
        }
        return new OifaceCallback() {
            @Override
            public void onCallback(int code, String data) {
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(code);
                    parcel.writeString(data);
                    // FLAG_ONEWAY with a null reply means the call returns without waiting, and no
                    // reply or exception comes back.
                    binder.transact(TRANSACTION_onCallback, parcel, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    // a dead client is dropped, as a one-way call would be
                } finally {
                    parcel.recycle();
                }
            }
        };
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != TRANSACTION_onCallback) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        onCallback(data.readInt(), data.readString());
        return true;
    }
}
