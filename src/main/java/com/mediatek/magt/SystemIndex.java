/*
 * Parcelable of three ints framed by a leading byte length, which lets readers accept shorter
 * records and skip unknown trailing fields.
 */
package com.mediatek.magt;

import android.os.Parcel;
import android.os.Parcelable;

public class SystemIndex implements Parcelable
{
	public int indexId;
	public int value;
    public int extra;

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel parcel, int flags)
	{
		int pos = parcel.dataPosition();
        // Length placeholder, filled in below; the length counts itself, so this record is 16
        // bytes.
        parcel.writeInt(0);
		parcel.writeInt(indexId);
		parcel.writeInt(value);
		parcel.writeInt(extra);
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
            // The next field is read only while the record has bytes left; absent fields keep
            // their prior values.
            if((parcel.dataPosition() - pos) < length)
			{
				value = parcel.readInt();
				if((parcel.dataPosition() - pos) < length)
				{
					extra = parcel.readInt();
				}
            }
        }
        finally
        {
            // Runs even if a read throws, leaving the parcel at the record end.
            parcel.setDataPosition(pos + length);
        }
	}
	
	public static final Parcelable.Creator<SystemIndex> CREATOR = new SystemIndexCreator();
}
