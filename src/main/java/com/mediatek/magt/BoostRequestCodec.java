/*
 * Converts one BoostRequest, type id 5, to and from five consecutive int slots: boostType,
 * boostValue, targetCpu, targetFreq, timeoutMs. Alloc supplies the empty object that SetupObject
 * fills. Both directions return the index just past the last slot used, or -1 when they reject the
 * input.
 */
package com.mediatek.magt;

public final class BoostRequestCodec
    extends DataExchangeBase
{
    public final int[] supportTypes = { 5 };

    public BoostRequestCodec() {
        super();
    }

    @Override
    public final Object Alloc(int typeId, int typeSize) {
        return new BoostRequest();
    }

    @Override
    public final int[] GetSupportTypes() {
        return supportTypes;
    }

    @Override
    public final int ExportData(Object obj, int typeId, int[] buff, int pos, int max) {
        BoostRequest p = (BoostRequest)obj;
        if (p == null) {
            return -1;
        }
        if (typeId != 5) {
            return -1;
        }
        if (max > 1) {
            return -1;
        }
        // Room check: with pos 3 and max 1, buff must hold at least 8 ints, so the five writes
        // fill indexes 3 to 7 and 8 is returned.
        if (buff.length < pos + max * 5) {
            return -1;
        }
        buff[pos++] = p.boostType;
        buff[pos++] = p.boostValue;
        buff[pos++] = p.targetCpu;
        buff[pos++] = p.targetFreq;
        buff[pos++] = p.timeoutMs;
        return pos;
    }

    @Override
    public final int SetupObject(Object obj, int typeId, int[] buff, int pos, int max) {
        BoostRequest p = (BoostRequest)obj;
        if (p == null) {
            return -1;
        }
        if (typeId != 5) {
            return -1;
        }
        if (max > 1) {
            return -1;
        }
        if (buff.length < pos + max * 5) {
            return -1;
        }
        p.boostType = buff[pos++];
        p.boostValue = buff[pos++];
        p.targetCpu = buff[pos++];
        p.targetFreq = buff[pos++];
        p.timeoutMs = buff[pos++];
        return pos;
    }

}
