/*
 * Parcelable creator that builds an empty PerfReport, lets it read itself from the parcel, and
 * sizes typed PerfReport arrays.
 */
package com.mediatek.magt;

import android.os.Parcel;
import android.os.Parcelable;

public final class PerfReportCreator implements Parcelable.Creator
{
	@Override
	public final Object createFromParcel(Parcel parcel)
	{
		PerfReport perfReport = new PerfReport();
		perfReport.readFromParcel(parcel);
		return perfReport;
	}
	
	@Override
	public final Object[] newArray(int size)
	{
		return new PerfReport[size];
	}
	
}
