/*
 * Parcelable creator that builds an empty BoostRequest, lets it read itself from the parcel, and
 * allocates typed BoostRequest arrays.
 */
package com.mediatek.magt;

import android.os.Parcel;
import android.os.Parcelable;

public final class BoostRequestCreator implements Parcelable.Creator
{
	@Override
	public final Object createFromParcel(Parcel parcel)
	{
		BoostRequest boostRequest = new BoostRequest();
		boostRequest.readFromParcel(parcel);
		return boostRequest;
	}
	
	@Override
	public final Object[] newArray(int size)
	{
		return new BoostRequest[size];
	}
	
}
