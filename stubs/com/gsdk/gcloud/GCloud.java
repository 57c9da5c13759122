/*
 * Stand-in for the GCloud SDK core (native game-cloud library, not served by any registry):
 * keeps the network states it is told about, in order, where the native core would act on them.
 */
package com.gsdk.gcloud;

import java.util.ArrayList;
import java.util.List;

public class GCloud {
	public static final GCloud Instance = new GCloud();

	public final List<Integer> networkStates = new ArrayList<>();

	public void NetworkStateChangeNotify(int state) {
		networkStates.add(state);
	}
}
