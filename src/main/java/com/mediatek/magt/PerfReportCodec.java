package com.mediatek.magt;

/**
 * Type id 4: one PerfReport as fourteen ints, metric1 through metric14. ExportData and SetupObject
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

    /**
     * Returns pos + 14, so 0 gives 14. Returns -1 for null, another type, max above 1, or a buffer
     * too short for max reports.
     */
    @Override
    public final int ExportData(Object obj, int typeId, int[] buff, int pos, int max) {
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
        buff[pos++] = p.metric1;
        buff[pos++] = p.metric2;
        buff[pos++] = p.metric3;
        buff[pos++] = p.metric4;
        buff[pos++] = p.metric5;
        buff[pos++] = p.metric6;
        buff[pos++] = p.metric7;
        buff[pos++] = p.metric8;
        buff[pos++] = p.metric9;
        buff[pos++] = p.metric10;
        buff[pos++] = p.metric11;
        buff[pos++] = p.metric12;
        buff[pos++] = p.metric13;
        buff[pos++] = p.metric14;
        return pos;
    }

    /**
     * Same checks as ExportData. Fields are overwritten in place from buff.
     */
    @Override
    public final int SetupObject(Object obj, int typeId, int[] buff, int pos, int max) {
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
        p.metric1 = buff[pos++];
        p.metric2 = buff[pos++];
        p.metric3 = buff[pos++];
        p.metric4 = buff[pos++];
        p.metric5 = buff[pos++];
        p.metric6 = buff[pos++];
        p.metric7 = buff[pos++];
        p.metric8 = buff[pos++];
        p.metric9 = buff[pos++];
        p.metric10 = buff[pos++];
        p.metric11 = buff[pos++];
        p.metric12 = buff[pos++];
        p.metric13 = buff[pos++];
        p.metric14 = buff[pos++];
        return pos;
    }

}
