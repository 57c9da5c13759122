/*
 * Parcelable creator that builds an empty ThreadLoad, lets it read itself from the parcel, and
 * sizes typed ThreadLoad arrays.
 */
package com.mediatek.magt;

import android.os.Parcel;
import android.os.Parcelable;

public final class ThreadLoadCreator implements Parcelable.Creator
{
	@Override
	public final Object createFromParcel(Parcel parcel)
	{
		ThreadLoad threadLoad = new ThreadLoad();
		threadLoad.readFromParcel(parcel);
		return threadLoad;
	}
	
	@Override
	public final Object[] newArray(int size)
	{
		return new ThreadLoad[size];
	}
	
}
