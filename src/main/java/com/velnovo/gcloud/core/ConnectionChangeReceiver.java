/*
 * Turns Android connectivity broadcasts into GCloud network-state notifications, sending a
 * NetworkStateChecker.NetworkState ordinal only when the state differs from the last one seen. The
 * previous state lives in a static field, so every receiver instance shares it and it lasts
 * between broadcasts. A move straight from one connected type to another is reported as two
 * events: NotReachable first, then the new type.
 */
package com.velnovo.gcloud.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.gsdk.gcloud.GCloud;

public class ConnectionChangeReceiver extends BroadcastReceiver
{
	private static final String TAG = "ConnectChangeReceiver";

	/**
	 * Starting at NotReachable means an early disconnected broadcast sends nothing, while the
	 * first connected one sends only the new state.
	 */
	private static NetworkStateChecker.NetworkState LastState = NetworkStateChecker.NetworkState.NotReachable;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		ConnectivityManager connectMgr = (ConnectivityManager)context.getSystemService("connectivity");

		NetworkInfo activeNetworkInfo = connectMgr.getActiveNetworkInfo();
		// No active network and a network that is present but not connected are both treated as
		// NotReachable.
		if ((activeNetworkInfo == null) || (!activeNetworkInfo.isConnected()))
		{
			if (LastState != NetworkStateChecker.NetworkState.NotReachable)
			{
				LastState = NetworkStateChecker.NetworkState.NotReachable;

				GCloud.Instance.NetworkStateChangeNotify(LastState.ordinal());
			}
		}
		else
		{
			// Every other type maps to ReachableViaOthers.
			switch (activeNetworkInfo.getType())
			{
				case ConnectivityManager.TYPE_WIFI:
					if (LastState != NetworkStateChecker.NetworkState.ReachableViaWiFi)
					{
						if (LastState != NetworkStateChecker.NetworkState.NotReachable)
						{
							GCloud.Instance.NetworkStateChangeNotify(NetworkStateChecker.NetworkState.NotReachable.ordinal());
						}
						LastState = NetworkStateChecker.NetworkState.ReachableViaWiFi;

						GCloud.Instance.NetworkStateChangeNotify(LastState.ordinal());
					}
					break;
				case ConnectivityManager.TYPE_MOBILE:
					if (LastState != NetworkStateChecker.NetworkState.ReachableViaWWAN)
					{
						// E.g. WiFi to mobile: LastState is ReachableViaWiFi, so NotReachable's
						// ordinal is sent before ReachableViaWWAN's.
						if (LastState != NetworkStateChecker.NetworkState.NotReachable)
						{
							GCloud.Instance.NetworkStateChangeNotify(NetworkStateChecker.NetworkState.NotReachable.ordinal());
						}
						LastState = NetworkStateChecker.NetworkState.ReachableViaWWAN;

						GCloud.Instance.NetworkStateChangeNotify(LastState.ordinal());
					}
					break;

				default:
					if (LastState != NetworkStateChecker.NetworkState.ReachableViaOthers)
					{
						if (LastState != NetworkStateChecker.NetworkState.NotReachable)
						{
							GCloud.Instance.NetworkStateChangeNotify(NetworkStateChecker.NetworkState.NotReachable.ordinal());
						}
						activeNetworkInfo.getType();

						LastState = NetworkStateChecker.NetworkState.ReachableViaOthers;

						GCloud.Instance.NetworkStateChangeNotify(LastState.ordinal());
					}
					break;
			}
		}
	}

	public void runNetworkStateChange(final int state) {}
}
