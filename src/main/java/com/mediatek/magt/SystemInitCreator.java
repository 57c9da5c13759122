/*
 * Parcelable creator that builds an empty SystemInit, lets it read itself from the parcel, and
 * sizes typed SystemInit arrays.
 */
package com.mediatek.magt;

import android.os.Parcel;
import android.os.Parcelable;

public final class SystemInitCreator implements Parcelable.Creator
{
	@Override
	public final Object createFromParcel(Parcel parcel)
	{
		SystemInit systemInit = new SystemInit();
		systemInit.readFromParcel(parcel);
		return systemInit;
	}
	
	@Override
	public final Object[] newArray(int size)
	{
		return new SystemInit[size];
	}
	
}
