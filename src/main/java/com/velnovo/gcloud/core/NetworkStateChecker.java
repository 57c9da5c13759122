package com.velnovo.gcloud.core;

/** Reachability states whose ordinals ConnectionChangeReceiver hands to GCloud. */
public class NetworkStateChecker {
	public enum NetworkState {
		NotReachable, ReachableViaWiFi, ReachableViaWWAN, ReachableViaOthers
	}
}
