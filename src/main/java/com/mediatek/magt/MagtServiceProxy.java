/*
 * Client-side binder stub for the remote service named by the token
 * "com.mediatek.magt.IMagtService". Each method packs its arguments into a pooled request Parcel
 * in a fixed order. It then sends the Parcel through the wrapped IBinder with its own transaction
 * code and unpacks the reply. Two-way calls rethrow any exception the remote wrote, read an int
 * result, and copy any returned parcelables into objects the caller owns. One-way calls get no
 * reply parcel and return without waiting. Every call recycles its parcels in a finally block, so
 * they go back to the pool on success and on failure.
 */
package com.mediatek.magt;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class MagtServiceProxy implements IMagtService {
	/**
	 * Binder given at construction. Every transaction goes through it, and asBinder hands back
	 * this same object.
	 */
	public final IBinder remote;

	public MagtServiceProxy(IBinder binder) {
		remote = binder;
	}

	@Override
	public final IBinder asBinder() {
		return remote;
	}

	/**
	 * Round-trips buf. It is sent after a 1 marker that tells the receiver a parcelable follows.
	 * The reply's own marker decides whether the remote's version is read back into the same
	 * object. The reply layout is exception header, int result, marker, then the parcelable, and
	 * it must be read in exactly that order.
	 */
	@Override
	public final int initCache(int cpu_lv, int extra_lv, int cmd,
			MAGTInitCache buf) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken("com.mediatek.magt.IMagtService");
			_data.writeInt(cpu_lv);
			_data.writeInt(extra_lv);
			_data.writeInt(cmd);
			_data.writeInt(1);
			buf.writeToParcel(_data, 0);
			// With flags 0 this blocks until the remote replies. The code must equal the one the
			// remote dispatches on, and the receiver reads the fields in the order they were
			// written above.
			if (!remote.transact(
					1, _data,
					_reply, 0)) {
				int unused = MagtServiceStub
						.fallbackCode;
			}
			// Turns an exception the remote wrote into the reply header into an exception thrown
			// here. The finally block still recycles both parcels.
			_reply.readException();
			_result = _reply.readInt();
			if (0 != _reply.readInt()) {
				// Only runs when the marker is non-zero. With 0, buf keeps the values the caller
				// passed in.
				buf.readFromParcel(_reply);
			}
		} finally {
			// Both parcels come from a shared pool, so each is recycled exactly once and must not
			// be used after this.
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	/**
	 * Two-way call with no result. The reply is read only to surface a remote exception, so the
	 * caller still blocks until the remote has handled the call.
	 */
	@Override
	public final void setLimit(int cpu_lv, int extra_lv)
			throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.mediatek.magt.IMagtService");
			_data.writeInt(cpu_lv);
			_data.writeInt(extra_lv);
			if (!remote.transact(
					2, _data,
					_reply, 0)) {
				int unused = MagtServiceStub
						.fallbackCode;
			}
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	/**
	 * The array is written before count, which is the reverse of the parameter order. Swapping
	 * these two writes would misalign the receiver's reads. writeIntArray adds its own length
	 * prefix, so count travels as a separate value and is not checked against ids.length here.
	 */
	@Override
	public final int submitIds(int count, int[] ids) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.mediatek.magt.IMagtService");
			_data.writeIntArray(ids);
			_data.writeInt(count);
			if (!remote.transact(
					6, _data,
					_reply, 0)) {
				int unused = MagtServiceStub
						.fallbackCode;
			}
			_reply.readException();
			int _result = _reply.readInt();
			return _result;
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	/**
	 * w is out-only: none of its fields are sent. They are overwritten from the reply only when
	 * the remote sets the presence marker.
	 */
	@Override
	public final int queryIndex(int index_id, int count, SystemIndex w)
			throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken("com.mediatek.magt.IMagtService");
			_data.writeInt(index_id);
			_data.writeInt(count);
			if (!remote.transact(
					7, _data,
					_reply, 0)) {
				int unused = MagtServiceStub
						.fallbackCode;
			}
			_reply.readException();
			_result = _reply.readInt();
			if (0 != _reply.readInt()) {
				w.readFromParcel(_reply);
			}
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	/**
	 * Sends the caller's array length so the remote can size its reply. readTypedArray then fills
	 * the existing elements of w in place, and it requires the reply's length to equal w.length.
	 * For example, a 4-element array needs a reply of exactly 4 entries.
	 */
	@Override
	public final int queryIndexes(int len, int count, SystemIndex[] w,
			int reserved) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken("com.mediatek.magt.IMagtService");
			_data.writeInt(len);
			_data.writeInt(count);
			// -1 is the wire value for a null array, which keeps it distinct from an empty array
			// that sends 0.
			if (null == w) {
				_data.writeInt(-1);
			} else {
				_data.writeInt(w.length);
			}
			_data.writeInt(reserved);
			if (!remote.transact(
					8, _data,
					_reply, 0)) {
				int unused = MagtServiceStub
						.fallbackCode;
			}
			_reply.readException();
			_result = _reply.readInt();
			_reply.readTypedArray(w, SystemIndex.CREATOR);
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	/**
	 * Same wire layout as queryIndexes, but with a different transaction code and elements built
	 * through SystemIndex64.CREATOR.
	 */
	@Override
	public final int queryIndexes64(int len, int count,
			SystemIndex64[] w, int reserved) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken("com.mediatek.magt.IMagtService");
			_data.writeInt(len);
			_data.writeInt(count);
			if (null == w) {
				_data.writeInt(-1);
			} else {
				_data.writeInt(w.length);
			}
			_data.writeInt(reserved);
			if (!remote.transact(25, _data, _reply, 0)) {
				int unused = MagtServiceStub.fallbackCode;
			}
			_reply.readException();
			_result = _reply.readInt();
			_reply.readTypedArray(w, SystemIndex64.CREATOR);
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	/**
	 * buf is sent after the 1 presence marker, but unlike initCache nothing is read back into it.
	 * The reply holds only the exception header and the int result.
	 */
	@Override
	public final int registerApp(String name, String handle, MAGTInitCache buf) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.mediatek.magt.IMagtService");
			_data.writeString(name);
			_data.writeString(handle);
			_data.writeInt(1);
			buf.writeToParcel(_data, 0);
			if (!remote.transact(101, _data, _reply, 0)) {
				int unused = MagtServiceStub.fallbackCode;
			}
			_reply.readException();
			int _result = _reply.readInt();
			return _result;
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public final int queryByName(int pid, String name) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.mediatek.magt.IMagtService");
			_data.writeInt(pid);
			_data.writeString(name);
			if (!remote.transact(26, _data, _reply, 0)) {
				int unused = MagtServiceStub.fallbackCode;
			}
			_reply.readException();
			int _result = _reply.readInt();
			return _result;
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	/**
	 * Returns whatever binder the remote wrote. readStrongBinder yields null when the remote wrote
	 * a null binder, so callers check before use.
	 */
	@Override
	public final IBinder getService(int which) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.mediatek.magt.IMagtService");
			_data.writeInt(which);
			if (!remote.transact(102, _data, _reply, 0)) {
				int unused = MagtServiceStub.fallbackCode;
			}
			_reply.readException();
			IBinder _result = _reply.readStrongBinder();
			return _result;
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	/**
	 * The request carries only the interface token, and all six objects are out-parameters filled
	 * from the reply. Each one has its own int marker, read in the fixed order r, x, y, z, ext,
	 * fps. Skipping or reordering any read would shift every later field. Each object must be
	 * non-null whenever the remote sets its marker.
	 */
	@Override
	public final int collectReport(PerfReport r, SystemIndex x,
			SystemIndex y, SystemIndex z, SystemIndex ext, SystemIndex fps)
			throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken("com.mediatek.magt.IMagtService");
			if (!remote.transact(
					10, _data,
					_reply, 0)) {
				int unused = MagtServiceStub
						.fallbackCode;
			}
			_reply.readException();
			_result = _reply.readInt();
			if (0 != _reply.readInt()) {
				r.readFromParcel(_reply);
			}
			// A zero marker leaves that object as the caller passed it, so one reply can update
			// some arguments and not others.
			if (0 != _reply.readInt()) {
				x.readFromParcel(_reply);
			}
			if (0 != _reply.readInt()) {
				y.readFromParcel(_reply);
			}
			if (0 != _reply.readInt()) {
				z.readFromParcel(_reply);
			}
			if (0 != _reply.readInt()) {
				ext.readFromParcel(_reply);
			}
			if (0 != _reply.readInt()) {
				fps.readFromParcel(_reply);
			}
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public final int queryCount(int cmd) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.mediatek.magt.IMagtService");
			_data.writeInt(cmd);
			if (!remote.transact(
					12, _data,
					_reply, 0)) {
				int unused = MagtServiceStub
						.fallbackCode;
			}
			_reply.readException();
			int _result = _reply.readInt();
			return _result;
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	/**
	 * writeTypedArray writes the length, or -1 for null, then each element behind its own presence
	 * marker. c_len is sent as a separate int and is not compared with c.length here.
	 */
	@Override
	public final int setConfigs(GameConfig[] c, int c_len)
			throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.mediatek.magt.IMagtService");
			_data.writeTypedArray(c, 0);
			_data.writeInt(c_len);
			if (!remote.transact(
					3, _data,
					_reply, 0)) {
				int unused = MagtServiceStub
						.fallbackCode;
			}
			_reply.readException();
			int _result = _reply.readInt();
			return _result;
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	/**
	 * Same payload as setConfigs. Only the transaction code differs, so any difference in
	 * behaviour comes from the remote.
	 */
	@Override
	public final int applyConfigs(GameConfig[] c, int c_len)
			throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.mediatek.magt.IMagtService");
			_data.writeTypedArray(c, 0);
			_data.writeInt(c_len);
			if (!remote.transact(
					4, _data,
					_reply, 0)) {
				int unused = MagtServiceStub
						.fallbackCode;
			}
			_reply.readException();
			int _result = _reply.readInt();
			return _result;
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	/**
	 * Blocking call with no result. Like setLimit, it reads the reply only to rethrow a remote
	 * exception.
	 */
	@Override
	public final void setConfig(int cmd, int value) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.mediatek.magt.IMagtService");
			_data.writeInt(cmd);
			_data.writeInt(value);
			if (!remote.transact(
					9, _data,
					_reply, 0)) {
				int unused = MagtServiceStub
						.fallbackCode;
			}
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	/**
	 * One-way call: FLAG_ONEWAY makes transact return without waiting, and there is no reply
	 * parcel. No result or remote-side exception reaches the caller, and only the request parcel
	 * needs recycling. The long timestamp goes last, after the five ints.
	 */
	@Override
	public final void recordSample(int id, int pid, int v1, int v2, int v3,
			long ns) throws RemoteException {
		Parcel _data = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.mediatek.magt.IMagtService");
			_data.writeInt(id);
			_data.writeInt(pid);
			_data.writeInt(v1);
			_data.writeInt(v2);
			_data.writeInt(v3);
			_data.writeLong(ns);
			if (!remote.transact(
					27, _data,
					null, IBinder.FLAG_ONEWAY)) {
				int unused = MagtServiceStub
						.fallbackCode;
			}
		} finally {
			_data.recycle();
		}
	}

	/**
	 * One-way like recordSample. The three ints go out in parameter order and nothing comes back.
	 */
	@Override
	public final void postEvent(int eid, int x, int y) throws RemoteException {
		Parcel _data = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.mediatek.magt.IMagtService");
			_data.writeInt(eid);
			_data.writeInt(x);
			_data.writeInt(y);
			if (!remote.transact(
					28, _data,
					null, IBinder.FLAG_ONEWAY)) {
				int unused = MagtServiceStub
						.fallbackCode;
			}
		} finally {
			_data.recycle();
		}
	}

	/**
	 * One-way as well, so the caller cannot learn whether the remote accepted cmd and value.
	 */
	@Override
	public final void notifyEvent(int cmd, int value) throws RemoteException {
		Parcel _data = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.mediatek.magt.IMagtService");
			_data.writeInt(cmd);
			_data.writeInt(value);
			if (!remote.transact(
					15, _data,
					null, IBinder.FLAG_ONEWAY)) {
				int unused = MagtServiceStub
						.fallbackCode;
			}
		} finally {
			_data.recycle();
		}
	}

	/**
	 * One-way. The four ints are written first and the long ns last, the same order the receiver
	 * must read.
	 */
	@Override
	public final void reportTiming(int id, int time, int src, int pid,
			long ns) throws RemoteException {
		Parcel _data = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.mediatek.magt.IMagtService");
			_data.writeInt(id);
			_data.writeInt(time);
			_data.writeInt(src);
			_data.writeInt(pid);
			_data.writeLong(ns);
			if (!remote.transact(
					18, _data,
					null, IBinder.FLAG_ONEWAY)) {
				int unused = MagtServiceStub
						.fallbackCode;
			}
		} finally {
			_data.recycle();
		}
	}

	@Override
	public final int queryValue(int cid, int pid, int value)
			throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.mediatek.magt.IMagtService");
			_data.writeInt(cid);
			_data.writeInt(pid);
			_data.writeInt(value);
			if (!remote.transact(
					11, _data,
					_reply, 0)) {
				int unused = MagtServiceStub
						.fallbackCode;
			}
			_reply.readException();
			int _result = _reply.readInt();
			return _result;
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public final int queryResult(int cmd, int res) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.mediatek.magt.IMagtService");
			_data.writeInt(cmd);
			_data.writeInt(res);
			if (!remote.transact(
					24, _data,
					_reply, 0)) {
				int unused = MagtServiceStub
						.fallbackCode;
			}
			_reply.readException();
			int _result = _reply.readInt();
			return _result;
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public final int queryMode(int cmd) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.mediatek.magt.IMagtService");
			_data.writeInt(cmd);
			if (!remote.transact(
					13, _data,
					_reply, 0)) {
				int unused = MagtServiceStub
						.fallbackCode;
			}
			_reply.readException();
			int _result = _reply.readInt();
			return _result;
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	/**
	 * Same layout as setConfigs: the typed array first, then cnt as an independent int.
	 */
	@Override
	public final int reportThreadLoads(ThreadLoad[] load, int cnt)
			throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.mediatek.magt.IMagtService");
			_data.writeTypedArray(load, 0);
			_data.writeInt(cnt);
			if (!remote
					.transact(5, _data, _reply, 0)) {
				int unused = MagtServiceStub.fallbackCode;
			}
			_reply.readException();
			int _result = _reply.readInt();
			return _result;
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public final int queryFlag(int level) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.mediatek.magt.IMagtService");
			_data.writeInt(level);
			if (!remote.transact(
					16, _data,
					_reply, 0)) {
				int unused = MagtServiceStub
						.fallbackCode;
			}
			_reply.readException();
			int _result = _reply.readInt();
			return _result;
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public final int queryStatus(int cmd) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.mediatek.magt.IMagtService");
			_data.writeInt(cmd);
			if (!remote.transact(
					10000, _data,
					_reply, 0)) {
				int unused = MagtServiceStub
						.fallbackCode;
			}
			_reply.readException();
			int _result = _reply.readInt();
			return _result;
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	/**
	 * The five ints are sent in parameter order. timeout_ms is passed through unchanged, and this
	 * method applies no timeout of its own, since transact blocks until the reply arrives.
	 */
	@Override
	public final int applyPolicy(int request_id, int first, int second,
			int third, int timeout_ms) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.mediatek.magt.IMagtService");
			_data.writeInt(request_id);
			_data.writeInt(first);
			_data.writeInt(second);
			_data.writeInt(third);
			_data.writeInt(timeout_ms);
			if (!remote.transact(
					22, _data,
					_reply, 0)) {
				int unused = MagtServiceStub
						.fallbackCode;
			}
			_reply.readException();
			int _result = _reply.readInt();
			return _result;
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	/**
	 * arg is out-only: only request_id and reserved are sent. arg is overwritten from the reply
	 * when the presence marker is non-zero.
	 */
	@Override
	public final int requestBoost(int request_id, int reserved, BoostRequest arg)
			throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken("com.mediatek.magt.IMagtService");
			_data.writeInt(request_id);
			_data.writeInt(reserved);
			if (!remote.transact(
					23, _data,
					_reply, 0)) {
				int unused = MagtServiceStub
						.fallbackCode;
			}
			_reply.readException();
			_result = _reply.readInt();
			if (0 != _reply.readInt()) {
				arg.readFromParcel(_reply);
			}
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}
}
