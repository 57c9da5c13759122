/*
 * Converts a single PerfReport to and from fourteen consecutive int slots, returning the position
 * after them or -1. Alloc supplies the empty object that SetupObject fills.
 */
package com.mediatek.magt;

/**
 * Type id 4: one PerfReport as fourteen ints, frameId through thermalBudget. ExportData and SetupObject
 * must agree on this order.
 */
public final class PerfReportCodec
    extends DataExchangeBase
{
    public final int[] supportTypes = { 4 };

    public PerfReportCodec() {
        super();
    }

    @Override
    public final Object Alloc(int typeId, int typeSize) {
        return new PerfReport();
    }

    @Override
    public final int[] GetSupportTypes() {
        return supportTypes;
    }

    @Override
    public final int ExportData(Object obj, int typeId, int[] buff, int pos, int max) {
        PerfReport p = (PerfReport)obj;
        if (p == null) {
            return -1;
        }
        if (typeId != 4) {
            return -1;
        }
        // Only one record is ever handled, so max above 1 is refused, while max 0 or 1 passes.
        if (max > 1) {
            return -1;
        }
        // With pos 10 and max 1, the buffer must hold at least 24 ints.
        if (buff.length < pos + max * 14) {
            return -1;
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
        // The returned index is pos plus 14, the next free slot.
        return pos;
    }

    @Override
    public final int SetupObject(Object obj, int typeId, int[] buff, int pos, int max) {
        // A null object gives -1; an object of another class makes the cast throw
        // ClassCastException.
        PerfReport p = (PerfReport)obj;
        if (p == null) {
            return -1;
        }
        if (typeId != 4) {
            return -1;
        }
        if (max > 1) {
            return -1;
        }
        if (buff.length < pos + max * 14) {
            return -1;
        }
        // Reading fourteen values advances pos by 14, and every field of the object is overwritten
        // from the buffer.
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
        return pos;
    }

}
