/*
 * Records an activity's task id and its latest state code, and tallies entries into three
 * particular states.
 */
package com.mediatek.magt;

import android.app.Activity;

// Task state tracker
public final class ActivityTaskTracker
{
	public final int taskId;
	public int state;
	public final int[] counters = new int[3];
	
	public ActivityTaskTracker(final Activity activity, final int reason)
	{
		this.taskId = activity.getTaskId();
		int dummy = activity.hashCode();
		this.state = reason;
			
		this.counters[2] = 0;
		this.counters[1] = 0;
		this.counters[0] = 0;
			
		// The initial reason is counted as well.
		updateState(reason);
	}
	
	public final void updateState(final int newState)
	{
		// Record state; 0 stands for no state
		this.state = newState;
		if (newState == 0)
		{
			throw new NullPointerException();
		}
		// The switch is shifted by one, so state 3 bumps counters[1], state 4 bumps counters[0]
		// and state 6 bumps counters[2]; other nonzero states change nothing else.
		switch (newState - 1)
		{
			case 2:
				this.counters[1] += 1;
				break;
			case 3:
				this.counters[0] += 1;
				break;
			case 5:
				this.counters[2] += 1;
				break;
		}
	}
}
