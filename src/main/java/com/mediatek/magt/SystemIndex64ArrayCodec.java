/*
 * Adds long-array conversion for arrays of SystemIndex64 to the int-array handling inherited from
 * SystemIndexArrayCodec, at three longs per element: indexId, wideValue, wideExtra. Alloc returns
 * a SystemIndex64 array for either listed type id, but ExportData64 and SetupObject64 accept only
 * type id 11 and return -1 for 6.
 */
package com.mediatek.magt;

public final class SystemIndex64ArrayCodec
    extends SystemIndexArrayCodec
{
    public final int[] supportTypes = { 11, 6 };

    public SystemIndex64ArrayCodec() {
        super();
    }

    @Override
    public final Object Alloc(int typeId, int typeSize) {
        return new SystemIndex64[typeSize];
    }

    @Override
    public final int[] GetSupportTypes() {
        return supportTypes;
    }

    @Override
    public final int ExportData64(Object obj, int typeId, long[] buff, int pos, int max) {
        SystemIndex64[] a = (SystemIndex64[])obj;
        if (a == null) {
            return -1;
        }
        if (typeId != 11) {
            return -1;
        }
        if (buff.length < pos + max * 3) {
            return -1;
        }
        // Export stops at max, at the array end or at the first null element; two elements written
        // from pos 0 fill slots 0 to 5 and return 6.
        for (int i = 0; i < a.length && i < max; i++) {
            SystemIndex64 p = a[i];
            if (p == null) {
                break;
            }
            buff[pos++] = p.indexId;
            buff[pos++] = p.wideValue;
            buff[pos++] = p.wideExtra;
        }
        return pos;
    }

    @Override
    public final int SetupObject64(Object obj, int typeId, long[] buff, int pos, int max) {
        SystemIndex64[] a = (SystemIndex64[])obj;
        if (a == null) {
            return -1;
        }
        if (typeId != 11) {
            return -1;
        }
        if (buff.length < pos + max * 3) {
            return -1;
        }
        if (a.length <= max) {
            max = a.length;
        }
        for (int i = 0; i < max; i++) {
            SystemIndex64 p = a[i];
            if (p == null) {
                p = new SystemIndex64();
                a[i] = p;
            }
            // indexId is an int, so the cast keeps only the low 32 bits of the stored long.
            p.indexId = (int)buff[pos++];
            p.wideValue = buff[pos++];
            p.wideExtra = buff[pos++];
        }
        return pos;
    }

}
