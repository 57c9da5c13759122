/*
 * Parcelable creator that builds an empty SystemIndex, lets it read itself from the parcel, and
 * sizes typed SystemIndex arrays.
 */
package com.mediatek.magt;

import android.os.Parcel;
import android.os.Parcelable;

public final class SystemIndexCreator implements Parcelable.Creator
{
	@Override
	public final Object createFromParcel(Parcel parcel)
	{
		SystemIndex systemIndex = new SystemIndex();
		systemIndex.readFromParcel(parcel);
		return systemIndex;
	}
	
	@Override
	public final Object[] newArray(int size)
	{
		return new SystemIndex[size];
	}
	
}
