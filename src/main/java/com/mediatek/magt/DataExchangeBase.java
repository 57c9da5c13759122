/*
 * Shared base for the codecs; both long-array methods report 0 here, so only subclasses that
 * override them handle 64-bit data.
 */
package com.mediatek.magt;

public abstract class DataExchangeBase
    implements IDataExchange
{
    public DataExchangeBase() {
        super();
    }

    @Override
    public int ExportData64(Object obj, int typeId, long[] buff, int pos, int max) {
        return 0;
    }

    @Override
    public int SetupObject64(Object obj, int typeId, long[] buff, int pos, int max) {
        return 0;
    }

}
