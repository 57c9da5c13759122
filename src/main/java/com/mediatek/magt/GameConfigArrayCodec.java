/*
 * Converts arrays of GameConfig, type id 7, to and from an int array at two slots per element,
 * configId then configValue. Alloc returns an array of typeSize null references, and SetupObject
 * fills it with new objects as it reads.
 */
package com.mediatek.magt;

public final class GameConfigArrayCodec
    extends DataExchangeBase
{
    public final int[] supportTypes = { 7 };

    public GameConfigArrayCodec() {
        super();
    }

    @Override
    public final Object Alloc(int typeId, int typeSize) {
        return new GameConfig[typeSize];
    }

    @Override
    public final int[] GetSupportTypes() {
        return supportTypes;
    }

    @Override
    public final int ExportData(Object obj, int typeId, int[] buff, int pos, int max) {
        GameConfig[] a = (GameConfig[])obj;
        if (a == null) {
            return -1;
        }
        if (typeId != 7) {
            return -1;
        }
        if (buff.length < pos + max * 2) {
            return -1;
        }
        // Export stops at the shorter of a.length and max, or at the first null element, so a
        // partly filled array yields fewer slots than the check reserved.
        for (int i = 0; i < a.length && i < max; i++) {
            GameConfig p = a[i];
            if (p == null) {
                break;
            }
            buff[pos++] = p.configId;
            buff[pos++] = p.configValue;
        }
        return pos;
    }

    @Override
    public final int SetupObject(Object obj, int typeId, int[] buff, int pos, int max) {
        GameConfig[] a = (GameConfig[])obj;
        if (a == null) {
            return -1;
        }
        if (typeId != 7) {
            return -1;
        }
        if (buff.length < pos + max * 2) {
            return -1;
        }
        // With a.length 3 and max 5, the check needs pos+10 ints, yet only six are read and pos+6
        // is returned.
        if (a.length <= max) {
            max = a.length;
        }
        for (int i = 0; i < max; i++) {
            GameConfig p = a[i];
            if (p == null) {
                p = new GameConfig();
                a[i] = p;
            }
            p.configId = buff[pos++];
            p.configValue = buff[pos++];
        }
        return pos;
    }

}
