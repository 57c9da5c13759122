/*
 * Declares, as an IInterface, the remote calls a client can make on this service, so a proxy such
 * as MagtServiceProxy can implement it and expose the underlying binder through asBinder. Methods
 * returning int hand back the remote's result. Void methods either block until the remote has
 * handled them or, for the sample and event calls in the proxy, return at once. Several object and
 * array parameters act as outputs, so callers pass pre-allocated, non-null instances.
 */
package com.mediatek.magt;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public abstract interface IMagtService extends IInterface {
	public abstract int initCache(int cpu_lv, int extra_lv, int cmd,
			MAGTInitCache buf) throws RemoteException;

	public abstract void setLimit(int cpu_lv, int extra_lv)
			throws RemoteException;

	public abstract int submitIds(int count, int[] ids)
			throws RemoteException;

	public abstract int queryIndex(int index_id, int count,
			SystemIndex w) throws RemoteException;

	/**
	 * The caller allocates w with the length the remote will return, because the proxy fills it in
	 * place rather than creating a new array.
	 */
	public abstract int queryIndexes(int len, int count,
			SystemIndex[] w, int reserved)
			throws RemoteException;

	public abstract int queryIndexes64(int len, int count,
			SystemIndex64[] w, int reserved)
			throws RemoteException;

	public abstract int registerApp(String name, String handle,
			MAGTInitCache buf) throws RemoteException;

	public abstract int queryByName(int pid, String name)
			throws RemoteException;

	public abstract IBinder getService(int which) throws RemoteException;

	public abstract int collectReport(PerfReport r,
			SystemIndex x, SystemIndex y,
			SystemIndex z, SystemIndex ext,
			SystemIndex fps) throws RemoteException;

	public abstract int queryCount(int cmd) throws RemoteException;

	public abstract int setConfigs(GameConfig[] c,
			int c_len) throws RemoteException;

	public abstract int applyConfigs(GameConfig[] c,
			int c_len) throws RemoteException;

	public abstract void setConfig(int cmd, int value)
			throws RemoteException;

	/**
	 * This and the next three methods are one-way in the proxy, so errors in the remote's handling
	 * are never reported back to the caller.
	 */
	public abstract void recordSample(int id, int pid,
			int v1, int v2, int v3, long ns)
			throws RemoteException;

	public abstract void postEvent(int eid, int x, int y)
			throws RemoteException;

	public abstract void notifyEvent(int cmd, int value)
			throws RemoteException;

	public abstract void reportTiming(int id, int time,
			int src, int pid, long ns)
			throws RemoteException;

	public abstract int queryValue(int cid, int pid, int value)
			throws RemoteException;

	public abstract int queryResult(int cmd, int res)
			throws RemoteException;

	public abstract int queryMode(int cmd) throws RemoteException;

	public abstract int reportThreadLoads(ThreadLoad[] load,
			int cnt) throws RemoteException;

	public abstract int queryFlag(int level) throws RemoteException;

	public abstract int queryStatus(int cmd) throws RemoteException;

	public abstract int applyPolicy(int request_id, int first,
			int second, int third, int timeout_ms) throws RemoteException;

	public abstract int requestBoost(int request_id, int reserved,
			BoostRequest arg) throws RemoteException;
}
