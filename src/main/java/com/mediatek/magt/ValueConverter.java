/*
 * Maps a one-based code to zero-based, 3 to 2; zero throws.
 */
package com.mediatek.magt;

public abstract class ValueConverter
{
	public static int toZeroBased(int unityBased)
	{
		if(unityBased == 0)
		{
			throw new NullPointerException();
		}

		return unityBased - 1;
	}
}
