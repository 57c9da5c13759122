/*
 * Sends connectivity broadcasts through Robolectric and checks that ConnectionChangeReceiver
 * records in GCloud.Instance.networkStates the ordinal of each network state that differs from the
 * last one.
 */
package com.velnovo.gcloud.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.gsdk.gcloud.GCloud;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConnectionChangeReceiverTest {
    private Application app;

    @Before
    public void reset() {
        app = RuntimeEnvironment.getApplication();
        // Every test starts as NotReachable, with an empty list of states.
        ReflectionHelpers.setStaticField(ConnectionChangeReceiver.class, "LastState", NetworkStateChecker.NetworkState.NotReachable);
        GCloud.Instance.networkStates.clear();
    }

    private void broadcast(NetworkInfo active) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(active);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper lets the receiver run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NetworkInfo network(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void connectivityBroadcastReachesGCloud() {
        broadcast(network(ConnectivityManager.TYPE_WIFI, true));

        assertEquals(List.of(NetworkStateChecker.NetworkState.ReachableViaWiFi.ordinal()), GCloud.Instance.networkStates);
    }

    @Test
    public void onlyChangesAreSentAndASwitchPassesNotReachable() {
        // Disconnected Wi-Fi matches NotReachable and adds nothing; mobile adds 2, and the second
        // mobile adds nothing; ethernet adds 0 and then 3; the first null adds 0, and the second
        // adds nothing.
        broadcast(network(ConnectivityManager.TYPE_WIFI, false));
        broadcast(network(ConnectivityManager.TYPE_MOBILE, true));
        broadcast(network(ConnectivityManager.TYPE_MOBILE, true));
        broadcast(network(ConnectivityManager.TYPE_ETHERNET, true));
        broadcast(null);
        broadcast(null);

        assertEquals(List.of(2, 0, 3, 0), GCloud.Instance.networkStates);
    }
}
