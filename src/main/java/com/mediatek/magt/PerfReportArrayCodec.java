/*
 * Alloc returns an array of typeSize null entries. SetupObject fills it from consecutive
 * fourteen-int records, creating an element wherever one is missing, and ExportData flattens it
 * back. Each direction rejects a null array, a type id other than 9 or a buffer shorter than max
 * records, and otherwise returns the index after the last slot touched.
 */
package com.mediatek.magt;

/**
 * Type id 9: an array of PerfReport, fourteen ints per element, frameId through thermalBudget in order.
 * Both directions must keep that order.
 */
public final class PerfReportArrayCodec
    extends DataExchangeBase
{
    public final int[] supportTypes = { 9 };

    public PerfReportArrayCodec() {
        super();
    }

    @Override
    public final Object Alloc(int typeId, int typeSize) {
        return new PerfReport[typeSize];
    }

    @Override
    public final int[] GetSupportTypes() {
        return supportTypes;
    }

    @Override
    public final int ExportData(Object obj, int typeId, int[] buff, int pos, int max) {
        PerfReport[] a = (PerfReport[])obj;
        if (a == null) {
            return -1;
        }
        if (typeId != 9) {
            return -1;
        }
        // Room is reserved for max whole records even when the array holds fewer: pos 0 and max 4
        // need a buffer of at least 56 ints.
        if (buff.length < pos + max * 14) {
            return -1;
        }
        // Export writes records until the array or max runs out, or until the first null element.
        // With two non-null elements and max 4, it fills slots 0 to 27 and returns 28.
        for (int i = 0; i < a.length && i < max; i++) {
            PerfReport p = a[i];
            if (p == null) {
                break;
            }
            buff[pos++] = p.frameId;
            buff[pos++] = p.targetFps;
            buff[pos++] = p.powerState;
            buff[pos++] = p.cpuStatus;
            buff[pos++] = p.cpuTarget;
            buff[pos++] = p.cpuPerf;
            buff[pos++] = p.cpuLoad;
            buff[pos++] = p.gpuStatus;
            buff[pos++] = p.gpuTarget;
            buff[pos++] = p.gpuPerf;
            buff[pos++] = p.gpuLoad;
            buff[pos++] = p.thermalTarget;
            buff[pos++] = p.thermalStatus;
            buff[pos++] = p.thermalBudget;
        }
        return pos;
    }

    @Override
    public final int SetupObject(Object obj, int typeId, int[] buff, int pos, int max) {
        PerfReport[] a = (PerfReport[])obj;
        if (a == null) {
            return -1;
        }
        if (typeId != 9) {
            return -1;
        }
        if (buff.length < pos + max * 14) {
            return -1;
        }
        // Clamping max to the array length keeps a[i] in range; surplus records in buff are left
        // unread.
        if (a.length <= max) {
            max = a.length;
        }
        for (int i = 0; i < max; i++) {
            PerfReport p = a[i];
            if (p == null) {
                p = new PerfReport();
                a[i] = p;
            }
            p.frameId = buff[pos++];
            p.targetFps = buff[pos++];
            p.powerState = buff[pos++];
            p.cpuStatus = buff[pos++];
            p.cpuTarget = buff[pos++];
            p.cpuPerf = buff[pos++];
            p.cpuLoad = buff[pos++];
            p.gpuStatus = buff[pos++];
            p.gpuTarget = buff[pos++];
            p.gpuPerf = buff[pos++];
            p.gpuLoad = buff[pos++];
            p.thermalTarget = buff[pos++];
            p.thermalStatus = buff[pos++];
            p.thermalBudget = buff[pos++];
        }
        return pos;
    }

}
