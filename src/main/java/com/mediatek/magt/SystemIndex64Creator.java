/*
 * Parcelable creator that builds an empty SystemIndex64, lets it read itself from the parcel, and
 * allocates typed SystemIndex64 arrays.
 */
package com.mediatek.magt;

import android.os.Parcel;
import android.os.Parcelable;

public final class SystemIndex64Creator implements Parcelable.Creator
{
	@Override
	public final Object createFromParcel(Parcel parcel)
	{
		SystemIndex64 systemIndex64 = new SystemIndex64();
		systemIndex64.readFromParcel(parcel);
		return systemIndex64;
	}
	
	@Override
	public final Object[] newArray(int size)
	{
		return new SystemIndex64[size];
	}
	
}
