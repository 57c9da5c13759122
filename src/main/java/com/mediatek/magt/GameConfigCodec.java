/*
 * Converts a single GameConfig, type id 2, to and from two int slots, configId then configValue.
 * It returns the position after them, or -1 when the object is null, the type id differs, max
 * exceeds 1 or the buffer is too short.
 */
package com.mediatek.magt;

public final class GameConfigCodec
    extends DataExchangeBase
{
    public final int[] supportTypes = { 2 };

    public GameConfigCodec() {
        super();
    }

    @Override
    public final Object Alloc(int typeId, int typeSize) {
        return new GameConfig();
    }

    @Override
    public final int[] GetSupportTypes() {
        return supportTypes;
    }

    @Override
    public final int ExportData(Object obj, int typeId, int[] buff, int pos, int max) {
        // The cast comes before the null test: null passes through it, while an object of another
        // class throws ClassCastException instead of yielding -1.
        GameConfig p = (GameConfig)obj;
        if (p == null) {
            return -1;
        }
        if (typeId != 2) {
            return -1;
        }
        if (max > 1) {
            return -1;
        }
        if (buff.length < pos + max * 2) {
            return -1;
        }
        buff[pos++] = p.configId;
        buff[pos++] = p.configValue;
        return pos;
    }

    @Override
    public final int SetupObject(Object obj, int typeId, int[] buff, int pos, int max) {
        GameConfig p = (GameConfig)obj;
        if (p == null) {
            return -1;
        }
        if (typeId != 2) {
            return -1;
        }
        if (max > 1) {
            return -1;
        }
        if (buff.length < pos + max * 2) {
            return -1;
        }
        p.configId = buff[pos++];
        p.configValue = buff[pos++];
        return pos;
    }

}
