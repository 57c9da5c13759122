package com.mediatek.magt;

/**
 * Type id 9: an array of PerfReport, fourteen ints per element, metric1 through metric14 in order.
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
        if (buff.length < pos + max * 14) {
            return -1;
        }
        // Writing stops at the first null element, so three reports written from pos 0 return 42.
        for (int i = 0; i < a.length; i++) {
            PerfReport p = a[i];
            if (p == null) {
                break;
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
        // Only the smaller of max and the array length is filled. Missing elements are created and
        // existing ones overwritten. With max 5 and an array of 2, 28 ints are read.
        if (a.length <= max) {
            max = a.length;
        }
        for (int i = 0; i < max; i++) {
            PerfReport p = a[i];
            if (p == null) {
                p = new PerfReport();
                a[i] = p;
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
        }
        return pos;
    }

}
