/*
 * Parcelable of an int id and two longs, framed by a leading byte length like the int-only index
 * record.
 */
package com.mediatek.magt;

import android.os.Parcel;
import android.os.Parcelable;

public class SystemIndex64 implements Parcelable
{
	public int indexId;
	public long wideValue;
    public long wideExtra;

	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public final void writeToParcel(Parcel parcel, int flags)
	{
		int pos = parcel.dataPosition();
        // Length slot filled in afterwards; it counts itself, so 4 + 4 + 8 + 8 gives 24.
        parcel.writeInt(0);
		parcel.writeInt(indexId);
		parcel.writeLong(wideValue);
		parcel.writeLong(wideExtra);
        int newpos = parcel.dataPosition();
        parcel.setDataPosition(pos);
		parcel.writeInt(newpos - pos);
        parcel.setDataPosition(newpos);
		
	}
	
	public final void readFromParcel(Parcel parcel)
	{
		int pos = parcel.dataPosition();
        int length = parcel.readInt();
        if(length < 0)
        {
            return;
        }

        try
        {
			indexId = parcel.readInt();
            // Each long is read only while bytes remain before the recorded length.
            if((parcel.dataPosition() - pos) < length)
			{
				wideValue = parcel.readLong();
                if((parcel.dataPosition() - pos) < length)
				{
					wideExtra = parcel.readLong();
                }
            }
		}
        finally
        {
            // Seeks past the record even when a read fails or the record carries more fields.
            parcel.setDataPosition(pos + length);
        }
    }
	
	public static final Parcelable.Creator<SystemIndex64> CREATOR = new SystemIndex64Creator();
}
