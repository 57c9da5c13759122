/*
 * Contract shared by each per-type codec and by the dispatching MAGTDataExchange, so native code
 * can allocate typed objects and copy their contents to or from int and long arrays.
 */
package com.mediatek.magt;

interface IDataExchange {
    public Object Alloc(int size, int count);
    public int SetupObject(Object array, int id, int[] arr, int dst_addr, int count);
    public int SetupObject64(Object array, int id, long[] arr, int dst_addr, int count);
    public int ExportData(Object array, int id, int[] arr, int src_addr, int count);
    public int ExportData64(Object array, int id, long[] arr, int src_addr, int count);
    public int[] GetSupportTypes();
}
