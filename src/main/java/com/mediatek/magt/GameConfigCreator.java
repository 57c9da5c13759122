/*
 * Parcelable creator that builds an empty GameConfig, lets it read itself from the parcel, and
 * sizes typed GameConfig arrays.
 */
package com.mediatek.magt;

import android.os.Parcel;
import android.os.Parcelable;

public final class GameConfigCreator implements Parcelable.Creator
{
	@Override
	public final Object createFromParcel(Parcel parcel)
	{
		GameConfig gameConfig = new GameConfig();
		gameConfig.readFromParcel(parcel);
		return gameConfig;
	}
	
	@Override
	public final Object[] newArray(int size)
	{
		return new GameConfig[size];
	}

}
