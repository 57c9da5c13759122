/*
 * Single dispatcher for typed data exchange: every call takes a type id from 1 to 11 and forwards
 * it to the codec at index id - 1 of exchanges. The static initializer loads the magtsdk native
 * library and allocates one object per supported type into objects, using a count of 100. It also
 * registers INSTANCE with the native side through RegisterDataExchangeCallbacks.
 */
package com.mediatek.magt;

import android.util.Log;

final class MAGTDataExchange implements IDataExchange {
    public static final Object[] objects;
    public static final MAGTDataExchange INSTANCE;
    public static final int[] supportedTypes;

    public static native void RegisterDataExchangeCallbacks(int[] array, IDataExchange de) ;

    /**
     * Order matters: position i must hold the codec for type id i + 1. For example, id 3 reaches
     * ThreadLoadCodec and id 11 reaches SystemIndex64ArrayCodec.
     */
    public final IDataExchange exchanges[] = {
            new SystemIndexCodec(),
            new GameConfigCodec(),
            new ThreadLoadCodec(),
            new PerfReportCodec(),
            new BoostRequestCodec(),
            new SystemIndexArrayCodec(),
            new GameConfigArrayCodec(),
            new ThreadLoadArrayCodec(),
            new PerfReportArrayCodec(),
            new ArrayDataExchange(),
            new SystemIndex64ArrayCodec(),
    };

    @Override
    public Object Alloc(int size, int count) {
        // Ids outside 1-11 give null here and -1 from the other methods, so an id such as 12 never
        // indexes past the array.
        if(size <=0 || size > 11) return null;
        IDataExchange de = exchanges[size-1];
        if(de == null) return null;
        return de.Alloc(size, count);
    }

    @Override
    public int SetupObject(Object array, int id, int[] arr, int dst_addr, int count) {
        if(id <=0 || id > 11) return -1;
        IDataExchange de =exchanges[id-1];
        if(de == null) return -1;
        return de.SetupObject(array, id, arr, dst_addr, count);
    }

    @Override
    public int SetupObject64(Object array, int id, long[] arr, int dst_addr, int count) {
        if(id <=0 || id > 11) return -1;
        IDataExchange de = exchanges[id-1];
        if(de == null) return -1;
        return de.SetupObject64(array, id, arr, dst_addr, count);
    }

    @Override
    public int ExportData(Object array, int id, int[] arr, int src_addr, int count) {
        if(id <=0 || id > 11) return -1;
        IDataExchange de = exchanges[id-1];
        if(de == null) return -1;
        return de.ExportData(array, id, arr, src_addr, count);
    }

    @Override
    public int ExportData64(Object array, int id, long[] arr, int src_addr, int count) {
        if(id <=0 || id > 11) return -1;
        IDataExchange de = exchanges[id-1];
        if(de == null) return -1;
        return de.ExportData64(array, id, arr, src_addr, count);
    }

    @Override
    public int[] GetSupportTypes() {
        return supportedTypes;
    }

    public MAGTDataExchange() {}

    static {
        supportedTypes = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
        objects = new Object[supportedTypes.length];
        INSTANCE = new MAGTDataExchange();
        // The native registration method can only bind once its library is loaded, so this load
        // precedes the first call.
        System.loadLibrary("magtsdk");
        Log.d("MAGTServiceDataExchange", "Register Data Exchanges");
        // Exceptions are caught and printed, so class initialization still completes. Entries of
        // objects after a failing allocation stay null.
        try {
            for(int i=0; i<supportedTypes.length; ++i) {
                objects[i] = INSTANCE.exchanges[i].Alloc(supportedTypes[i], 100);
                RegisterDataExchangeCallbacks(supportedTypes, INSTANCE);
            }
        } catch (SecurityException e) {
            e.printStackTrace();;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
