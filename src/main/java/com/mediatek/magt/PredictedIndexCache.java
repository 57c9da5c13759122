/*
 * Keeps a local copy of per-id system indices and of the latest performance report so that fill,
 * fill64 and collectReport read memory instead of calling the service. A TimerTask built in the
 * constructor refreshes both from IMagtService. All shared state is guarded by indexCache's
 * monitor, which the task holds for a whole refresh, so readers see either the old set or the new
 * one. An id joins the refresh set only when first queried. That query returns -2, and later
 * queries see whatever list the next refresh stored.
 */
package com.mediatek.magt;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Caches system indices and the performance report, refreshed from the service every 100 ms, so
 * queries answer without a remote call. An index id is cached from its first query on.
 */
public final class PredictedIndexCache {
    public boolean running;
    public final Timer timer = new Timer();
    public final TimerTask task;
    /**
     * Id to its latest indices. The map object is also the lock for the report, its indices and
     * reportResult.
     */
    public final HashMap<Integer, ArrayList<SystemIndex64>> indexCache = new HashMap<>();
    private final PerfReport report = new PerfReport();
    private final SystemIndex[] reportIndices = new SystemIndex[5];
    /**
     * Returned by collectReport until the first refresh has run. It is the same value fill uses
     * for an id not cached yet.
     */
    private int reportResult = -2;

    public PredictedIndexCache(IMagtService service) {
        for (int i = 0; i < reportIndices.length; i++) {
            reportIndices[i] = new SystemIndex();
        }
        task = new TimerTask() {
            // Caps the indices kept per id at 100, and the same array is reused for every id.
            final SystemIndex64[] buf = new SystemIndex64[100];

            @Override
            public void run() {
                try {
                    synchronized (indexCache) {
                        for (Map.Entry<Integer, ArrayList<SystemIndex64>> e : indexCache.entrySet()) {
                            int n = service.queryIndexes64(e.getKey(), 0, buf, buf.length);
                            ArrayList<SystemIndex64> list = e.getValue();
                            list.clear();
                            // Stops at the returned count, at the buffer's end, or at the first
                            // null entry, so an oversized count cannot overrun buf.
                            for (int i = 0; i < n && i < buf.length && buf[i] != null; i++) {
                                list.add(buf[i]);
                                // Nulling the slot means the next refresh never writes into an
                                // object that a published list already holds.
                                buf[i] = null;
                            }
                        }
                        // Refreshed under the same lock as the indices, so collectReport never
                        // sees a report from one refresh paired with indices from another.
                        reportResult = service.collectReport(report, reportIndices[0], reportIndices[1],
                                reportIndices[2], reportIndices[3], reportIndices[4]);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /** Copies the cached indices of id into out and returns their count; -2 for an id not cached yet. */
    public final int fill(int id, SystemIndex[] out) {
        synchronized (indexCache) {
            // On an id's first query this returns null after registering an empty list, giving -2
            // here. A second query before any refresh finds that empty list and returns 0.
            ArrayList<SystemIndex64> list = cached(id);
            if (list == null) {
                return -2;
            }
            // A shorter out array truncates the copy: five cached entries into an out of length 3
            // returns 3.
            int n = Math.min(list.size(), out.length);
            for (int i = 0; i < n; i++) {
                SystemIndex64 src = list.get(i);
                // Empty slots are allocated. Existing objects are overwritten in place.
                if (out[i] == null) {
                    out[i] = new SystemIndex();
                }
                out[i].indexId = src.indexId;
                // Narrowing keeps only the low 32 bits: a wideValue of 0x1_0000_0005 becomes 5.
                out[i].value = (int) src.wideValue;
                out[i].extra = (int) src.wideExtra;
            }
            return n;
        }
    }

    public final int fill64(int id, SystemIndex64[] out) {
        synchronized (indexCache) {
            ArrayList<SystemIndex64> list = cached(id);
            if (list == null) {
                return -2;
            }
            int n = Math.min(list.size(), out.length);
            for (int i = 0; i < n; i++) {
                SystemIndex64 src = list.get(i);
                if (out[i] == null) {
                    out[i] = new SystemIndex64();
                }
                out[i].indexId = src.indexId;
                out[i].wideValue = src.wideValue;
                out[i].wideExtra = src.wideExtra;
            }
            return n;
        }
    }

    /** Copies the last report and its five indices; returns the result of that refresh. */
    public final int collectReport(PerfReport out, SystemIndex x, SystemIndex y, SystemIndex z,
                                   SystemIndex ext, SystemIndex fps) {
        synchronized (indexCache) {
            // Sized for the fourteen ints of a report. Copying through it hands out copies, so
            // callers never hold the cached objects.
            int[] buf = new int[14];
            MAGTDataExchange.INSTANCE.ExportData(report, 4, buf, 0, 1);
            MAGTDataExchange.INSTANCE.SetupObject(out, 4, buf, 0, 1);
            SystemIndex[] dst = {x, y, z, ext, fps};
            for (int i = 0; i < dst.length; i++) {
                // The five indices pass through the same buffer one after another, in the order x,
                // y, z, ext, fps.
                MAGTDataExchange.INSTANCE.ExportData(reportIndices[i], 1, buf, 0, 1);
                MAGTDataExchange.INSTANCE.SetupObject(dst[i], 1, buf, 0, 1);
            }
            return reportResult;
        }
    }

    /**
     * Returns the state before the call: null means the id was unknown until now and is only
     * refreshed from the next run on.
     */
    private ArrayList<SystemIndex64> cached(int id) {
        ArrayList<SystemIndex64> list = indexCache.get(id);
        if (list == null) {
            indexCache.put(id, new ArrayList<>());
        }
        return list;
    }
}
