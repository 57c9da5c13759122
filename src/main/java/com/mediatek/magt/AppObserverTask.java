/*
 * A timer task that asks its observer to update state once, then cancels itself so it never runs
 * again.
 */
package com.mediatek.magt;

import java.util.TimerTask;

public final class AppObserverTask extends TimerTask
{
	public final AppObserver observer;

	public AppObserverTask(AppObserver observer)
	{
		this.observer = observer;
	}
	
	@Override
	public final void run() 
	{
		observer.updateState();
		this.cancel();
	}
}
