/*
 * Answers binder transactions for the com.mediatek.magt.IMagtService descriptor by reading each
 * call's arguments from data in the order the caller wrote them and writing a fixed reply.
 * onTransact hands every code to dispatchTransaction, which checks the descriptor with
 * enforceInterface and then builds the reply itself. It does not call the interface methods
 * further down, and those methods ignore their arguments and return constants. Codes the switch
 * does not list go to Binder.onTransact.
 */
package com.mediatek.magt;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

// Local stand-in for the MAGT service: every call is answered with default values.
public final class MagtServiceStub extends Binder implements com.mediatek.magt.IMagtService
{
public static final int VERSION = 0;
// Read by MAGTServiceProxy and MAGTService only to initialise this class before use.
public static int fallbackCode;
public static int state;
public MagtServiceStub()
{
// Registering the descriptor lets queryLocalInterface with the same string return this object, so
// callers in the same process call the methods below directly instead of going through parcels.
this.attachInterface(this, "com.mediatek.magt.IMagtService");
}
/**
 * Argument reads whose values are dropped still matter: they advance the read position past each
 * argument, and a wrong count or type would misalign later reads such as the SystemInit flag or an
 * array length.
 */
public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
switch (code)
{
// Answered without enforceInterface; the reply holds only the descriptor string.
case IBinder.INTERFACE_TRANSACTION:
{
reply.writeString("com.mediatek.magt.IMagtService");
return true;
}
// Reads two strings and an optional SystemInit announced by a nonzero flag int, then replies with
// result -6, the same value registerApp returns.
case 101:
{
data.enforceInterface("com.mediatek.magt.IMagtService");
data.readString();
data.readString();
if (data.readInt() != 0) {
SystemInit.CREATOR.createFromParcel(data);
}
reply.writeNoException();
reply.writeInt(-6);
return true;
}
// The reply carries only the exception header and no result int.
case 2:
{
data.enforceInterface("com.mediatek.magt.IMagtService");
data.readInt();
data.readInt();
reply.writeNoException();
return true;
}
case 12:
{
data.enforceInterface("com.mediatek.magt.IMagtService");
data.readInt();
reply.writeNoException();
reply.writeInt(0);
return true;
}
case 9:
{
data.enforceInterface("com.mediatek.magt.IMagtService");
data.readInt();
data.readInt();
reply.writeNoException();
return true;
}
case 13:
{
data.enforceInterface("com.mediatek.magt.IMagtService");
data.readInt();
reply.writeNoException();
reply.writeInt(0);
return true;
}
// Codes 15, 14, 17 and 18 read their arguments but write nothing into reply, not even the
// exception header.
case 15:
{
data.enforceInterface("com.mediatek.magt.IMagtService");
data.readInt();
data.readInt();
return true;
}
case 14:
{
data.enforceInterface("com.mediatek.magt.IMagtService");
data.readInt();
data.readInt();
data.readInt();
return true;
}
case 17:
{
data.enforceInterface("com.mediatek.magt.IMagtService");
data.readInt();
data.readInt();
data.readInt();
return true;
}
case 18:
{
data.enforceInterface("com.mediatek.magt.IMagtService");
data.readInt();
data.readInt();
data.readInt();
data.readInt();
data.readLong();
return true;
}
case 22:
{
data.enforceInterface("com.mediatek.magt.IMagtService");
data.readInt();
data.readInt();
data.readInt();
data.readInt();
data.readInt();
reply.writeNoException();
reply.writeInt(0);
return true;
}
// Out-parameter reply: result 0, then marker 1 meaning a non-null object follows, then a newly
// constructed BoostRequest.
case 23:
{
data.enforceInterface("com.mediatek.magt.IMagtService");
data.readInt();
data.readInt();
BoostRequest request;
request = new BoostRequest();
reply.writeNoException();
reply.writeInt(0);
reply.writeInt(1);
request.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
return true;
}
// createTypedArray reads a length and the elements it announces; the resulting ThreadLoad array is
// discarded.
case 5:
{
data.enforceInterface("com.mediatek.magt.IMagtService");
data.createTypedArray(ThreadLoad.CREATOR);
data.readInt();
reply.writeNoException();
reply.writeInt(0);
return true;
}
case 6:
{
data.enforceInterface("com.mediatek.magt.IMagtService");
data.createIntArray();
data.readInt();
reply.writeNoException();
reply.writeInt(0);
return true;
}
case 3:
{
data.enforceInterface("com.mediatek.magt.IMagtService");
data.createTypedArray(GameConfig.CREATOR);
data.readInt();
reply.writeNoException();
reply.writeInt(0);
return true;
}
case 4:
{
data.enforceInterface("com.mediatek.magt.IMagtService");
data.createTypedArray(GameConfig.CREATOR);
data.readInt();
reply.writeNoException();
reply.writeInt(0);
return true;
}
case 26:
{
data.enforceInterface("com.mediatek.magt.IMagtService");
data.readInt();
data.readString();
reply.writeNoException();
reply.writeInt(0);
return true;
}
// The caller sends only the capacity of its out array, and a new array of that many null entries
// is written back. A length of 3 yields length 3 followed by three 0 markers, while a negative
// length gives a null array that writeTypedArray writes as -1.
case 8:
{
data.enforceInterface("com.mediatek.magt.IMagtService");
data.readInt();
data.readInt();
SystemIndex[] indexes;
{
int length=data.readInt();
if (length >= 0) {
indexes = new SystemIndex[length];
} else {
indexes = null;
}
}
// A further int follows the array length and is consumed as well.
data.readInt();
reply.writeNoException();
reply.writeInt(0);
reply.writeTypedArray(indexes, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
return true;
}
// Same layout as code 8, with SystemIndex64 elements.
case 25:
{
data.enforceInterface("com.mediatek.magt.IMagtService");
data.readInt();
data.readInt();
SystemIndex64[] indexes;
{
int length=data.readInt();
if (length >= 0) {
indexes = new SystemIndex64[length];
} else {
indexes = null;
}
}
data.readInt();
reply.writeNoException();
reply.writeInt(0);
reply.writeTypedArray(indexes, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
return true;
}
case 7:
{
data.enforceInterface("com.mediatek.magt.IMagtService");
data.readInt();
data.readInt();
SystemIndex index;
index = new SystemIndex();
reply.writeNoException();
reply.writeInt(0);
reply.writeInt(1);
index.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
return true;
}
// Reads no arguments. After result 0 it writes six out objects, a PerfReport and five SystemIndex,
// each preceded by marker 1; these are the same six objects that collectReport takes.
case 10:
{
data.enforceInterface("com.mediatek.magt.IMagtService");
PerfReport report;
report = new PerfReport();
SystemIndex index1;
index1 = new SystemIndex();
SystemIndex index2;
index2 = new SystemIndex();
SystemIndex index3;
index3 = new SystemIndex();
SystemIndex index4;
index4 = new SystemIndex();
SystemIndex index5;
index5 = new SystemIndex();
reply.writeNoException();
reply.writeInt(0);
reply.writeInt(1);
report.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
reply.writeInt(1);
index1.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
reply.writeInt(1);
index2.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
reply.writeInt(1);
index3.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
reply.writeInt(1);
index4.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
reply.writeInt(1);
index5.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
return true;
}
case 11:
{
data.enforceInterface("com.mediatek.magt.IMagtService");
data.readInt();
data.readInt();
data.readInt();
reply.writeNoException();
reply.writeInt(0);
return true;
}
case 16:
{
data.enforceInterface("com.mediatek.magt.IMagtService");
data.readInt();
reply.writeNoException();
reply.writeInt(0);
return true;
}
case 10000:
{
data.enforceInterface("com.mediatek.magt.IMagtService");
data.readInt();
reply.writeNoException();
reply.writeInt(0);
return true;
}
case 24:
{
data.enforceInterface("com.mediatek.magt.IMagtService");
data.readInt();
data.readInt();
reply.writeNoException();
reply.writeInt(0);
return true;
}
// Three ints, then a flag. When the flag is nonzero, the SystemInit is parsed and written back
// after result 0 with marker 1; otherwise marker 0 stands for no object.
case 1:
{
data.enforceInterface("com.mediatek.magt.IMagtService");
data.readInt();
data.readInt();
data.readInt();
SystemInit init;
if ((0!=data.readInt())) {
init = SystemInit.CREATOR.createFromParcel(data);
}
else {
init = null;
}
reply.writeNoException();
reply.writeInt(0);
if (init != null)
{
reply.writeInt(1);
init.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
}else {
reply.writeInt(0);
}
return true;
}
// Replies with a null binder, matching getService returning null.
case 102:
{
data.enforceInterface("com.mediatek.magt.IMagtService");
data.readInt();
reply.writeNoException();
reply.writeStrongBinder(null);
return true;
}
// Binder.onTransact handles the framework's standard codes and returns false for any other, so an
// unknown code gets no reply.
default:
{
return super.onTransact(code, data, reply, flags);
}
}
}
/**
 * None of these methods is reached from dispatchTransaction, so changing a return value here
 * alters only direct in-process calls, not binder replies. Out arguments such as arrays and
 * objects are left as passed.
 */
@Override
public final int applyConfigs(com.mediatek.magt.GameConfig[] all_num, int max_num)
{
return 0;
}
@Override
public final int queryByName(int property_id, java.lang.String property_value)
{
return 0;
}
@Override
public final int queryIndexes(int index_id_pos, int query_num, com.mediatek.magt.SystemIndex[] all_num, int max_num)
{
return 0;
}
@Override
public final int queryIndexes64(int index_id_pos, int query_num, com.mediatek.magt.SystemIndex64[] all_num, int max_num)
{
return 0;
}
@Override
public final int queryIndex(int index_id_pos, int direction, com.mediatek.magt.SystemIndex index_val)
{
return 0;
}
@Override
public final int collectReport(com.mediatek.magt.PerfReport perf_data, com.mediatek.magt.SystemIndex param31, com.mediatek.magt.SystemIndex param32, com.mediatek.magt.SystemIndex param33, com.mediatek.magt.SystemIndex param34, com.mediatek.magt.SystemIndex param35)
{
return 0;
}
@Override
public final int queryValue(int target_freq, int target_type, int freq_value)
{
return 0;
}
@Override
public final IBinder getService(int target_peer)
{
return null;
}
@Override
public final int queryCount(int type)
{
return 0;
}
@Override
public final int reportThreadLoads(com.mediatek.magt.ThreadLoad[] load_data, int max_num)
{
return 0;
}
@Override
public final int initCache(int packet_with, int packet_height, int pixel_format, com.mediatek.magt.MAGTInitCache initCache)
{
return 0;
}
/**
 * registerApp is the only int method here that returns -6 instead of 0.
 */
@Override
public final int registerApp(java.lang.String extra_lib_path, java.lang.String param21, com.mediatek.magt.MAGTInitCache param22)
{
return -6;
}
@Override
public final int setConfigs(com.mediatek.magt.GameConfig[] all_data, int max_num)
{
return 0;
}
@Override
public final int submitIds(int tunable_data, int[] all_data)
{
return 0;
}
@Override
public final int applyPolicy(int event_id, int order, int param_id1, int param_id2, int param_val)
{
return 0;
}
@Override
public final void recordSample(int id, int pid, int v1, int v2, int v3, long ns)
{
}
@Override
public final void postEvent(int eid, int x, int y)
{
}
/**
 * Returns this object, which is itself the Binder.
 */
@Override
public final IBinder asBinder()
{
return this;
}
@Override
public final void setLimit(int target_id, int policy)
{
}
@Override
public final int queryFlag(int target_type)
{
return 0;
}
@Override
public final void notifyEvent(int result_jank, int feature_type)
{
}
@Override
public final void reportTiming(int event_id, int order, int param_id1, int param_id2, long param_val)
{
}
@Override
public final int queryMode(int target_type)
{
return 0;
}
@Override
public final int queryStatus(int target_type)
{
return 0;
}
@Override
public final void setConfig(int target_type, int mode)
{
}
@Override
public final int queryResult(int query_type, int query_power)
{
return 0;
}
@Override
public final int requestBoost(int boost_type, int boost_value, com.mediatek.magt.BoostRequest boost_data)
{
return 0;
}
/**
 * Every incoming transaction, including the interface query, goes through dispatchTransaction.
 */
@Override
public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
{
return dispatchTransaction(code, data, reply, flags);
}
}
