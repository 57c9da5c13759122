/*
 * Parcelable handshake record carrying process and thread ids, package and version strings,
 * signature and license bytes, a death-listener binder and feature flags. It is written with a
 * leading byte length that is filled in after the fields. It is read field by field in write order
 * and stops once the recorded length is used up, so shorter records still load and longer ones are
 * skipped.
 */
package com.mediatek.magt;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public class SystemInit implements Parcelable
{
	public int pid;
	public int tid;
	public String packageName;
	
	public String clientVersion;
	public String systemVersion;
    public int render_tid;
	
	public byte[] signature;
	public byte[] appLicense;
	
	public IBinder clientDeathListener;
	
	public int featureReq;
	public int featureInst;
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public final void writeToParcel(Parcel parcel, int flags)
	{
		int pos = parcel.dataPosition();
        // Reserved for the total length; strings and arrays vary in size, so the length is only
        // known after all fields are written.
        parcel.writeInt(0);
		parcel.writeInt(pid);
		parcel.writeInt(tid);
		parcel.writeString(packageName);
		parcel.writeString(clientVersion);
		parcel.writeString(systemVersion);
        parcel.writeInt(render_tid);
		parcel.writeByteArray(signature);
		parcel.writeByteArray(appLicense);
		parcel.writeStrongBinder(clientDeathListener);
		parcel.writeInt(featureReq);
		parcel.writeInt(featureInst);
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
			pid = parcel.readInt();
            // Each nested check guards one more field; a record that ends early leaves later
            // fields at their current values, and this order must match writeToParcel exactly.
            if((parcel.dataPosition() - pos) < length)
			{
				tid = parcel.readInt();
                if((parcel.dataPosition() - pos) < length)
				{
					packageName = parcel.readString();
                    if((parcel.dataPosition() - pos) < length)
					{
						clientVersion = parcel.readString();
                        if((parcel.dataPosition() - pos) < length)
						{
							systemVersion = parcel.readString();
                            if((parcel.dataPosition() - pos) < length)
							{
                                render_tid = parcel.readInt();
                                if((parcel.dataPosition() - pos) < length)
								{
									// createByteArray returns a new array, or null when a null
									// array was written.
									signature = parcel.createByteArray();
                                    if((parcel.dataPosition() - pos) < length)
									{
										appLicense = parcel.createByteArray();
                                        if((parcel.dataPosition() - pos) < length)
										{
											clientDeathListener = parcel.readStrongBinder();
                                            if((parcel.dataPosition() - pos) < length)
											{
												featureReq = parcel.readInt();
												if((parcel.dataPosition() - pos) < length)
												{
													featureInst = parcel.readInt();
												}
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        finally
        {
            // Always lands on pos + length, even if a nested read throws, so the caller's next
            // read starts after this record.
            parcel.setDataPosition(pos + length);
        }
	}
	
	public static final Parcelable.Creator<SystemInit> CREATOR = new SystemInitCreator();
}
