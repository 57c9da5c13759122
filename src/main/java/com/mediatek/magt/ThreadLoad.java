/*
 * Parcelable describing one thread's load level and weight, framed by a filled-in byte length so
 * readers tolerate shorter or longer records.
 */
package com.mediatek.magt;

import android.os.Parcel;
import android.os.Parcelable;

public class ThreadLoad implements Parcelable
{
	public int threadId;
	public int loadLevel;
	public int loadWeight;
	// Kept off the wire: the parcel and codecs carry the first three fields only.
	public int type;
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public final void writeToParcel(Parcel parcel, int flags)
	{
		int pos = parcel.dataPosition();
		// Placeholder for the record length, which includes itself: 4 plus three ints gives 16.
		parcel.writeInt(0);
		parcel.writeInt(threadId);
		parcel.writeInt(loadLevel);
		parcel.writeInt(loadWeight);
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
			threadId = parcel.readInt();
            // Later fields are read only while the record has bytes left; missing ones keep their
            // prior values.
            if((parcel.dataPosition() - pos) < length)
			{
				loadLevel = parcel.readInt();
                if((parcel.dataPosition() - pos) < length)
				{
					loadWeight = parcel.readInt();
                }
            }
		}
        finally
        {
            // Runs even on a failed read, always leaving the parcel at the record end.
            parcel.setDataPosition(pos + length);
        }
	}
	
	public static final Parcelable.Creator<ThreadLoad> CREATOR = new ThreadLoadCreator();
}
