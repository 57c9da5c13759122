/*
 * Builds GameActivity with a wake-up intent and checks what reaches the observer and the payment
 * callback. The start intent yields one result whose extra_json_ carries the launch data.
 * onNewIntent adds a result only when the intent has the launch bundle. onActivityResult forwards
 * a cancelled result with null data to the payment callback. The activity's protected callbacks
 * are invoked by reflection.
 */
package com.fenvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evrivel.ue4.GameActivity;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.ixtefen.pay.android.GGAndroidPaymentPlatform;
import com.ixtefen.sdk.android.MSDK;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Job 8: GameActivity hands its start intent, new intents and activity results to GarenaLifeCycleObserver. */
@RunWith(RobolectricTestRunner.class)
public class GarenaLifeCycleTest extends INTLTestBase {

    /**
     * Builds the intent that GameActivity reads: a bundle under game_launch_bundle holding the
     * media tag and the open id. No from-open-id key is set, so none should appear in the output.
     */
    private static Intent wakeup(String openId) {
        Bundle bundle = new Bundle();
        bundle.putString("com.ixtefen.msdk.game_launch_media_tag", "invite");
        bundle.putString("com.ixtefen.msdk.game_launch_open_id", openId);
        return new Intent(Intent.ACTION_MAIN).putExtra("com.ixtefen.msdk.game_launch_bundle", bundle);
    }

    @Test
    public void gameActivityWakeupIntentsAndPaymentResults() throws Exception {
        observe(104);
        com.evrivel.ue4.StartHost.display();
        // setup() runs create, start and resume, so the start intent has been handled before the
        // assertions run.
        GameActivity game = Robolectric.buildActivity(GameActivity.class, wakeup("open-7")).setup().get();
        // Garena was initialised on create from INTLConfig
        assertEquals("nfsm-app-key", MSDK.getConfigs().getAppKey());
        INTLAuthPluginResult woken = (INTLAuthPluginResult) last();
        assertEquals("Garena", woken.channel_);
        // extra_json_ holds the media tag as game_data. The bundle values sit in a nested JSON
        // string under params, with open_id taken from game_launch_open_id.
        JSONObject extra = new JSONObject(woken.extra_json_);
        assertEquals("invite", extra.getString("game_data"));
        JSONObject params = new JSONObject(extra.getString("params"));
        assertEquals("open-7", params.getString("open_id"));
        assertTrue(!params.has("from_open_id"));

        // an intent without the launch bundle wakes nothing
        ReflectionHelpers.callInstanceMethod(game, "onNewIntent", ClassParameter.from(Intent.class, new Intent(Intent.ACTION_VIEW)));
        ReflectionHelpers.callInstanceMethod(game, "onNewIntent", ClassParameter.from(Intent.class, wakeup("open-8")));
        // Two results in all: one from the start intent and one from open-8. The ACTION_VIEW
        // intent added none.
        assertEquals(2, results.size());

        // request 4658 is the Garena payment's result
        List<Object> paid = new ArrayList<>();
        GGAndroidPaymentPlatform.setGarenaPayCallback(paid::add);
        ReflectionHelpers.callInstanceMethod(game, "onActivityResult", ClassParameter.from(int.class, 4658),
                ClassParameter.from(int.class, Activity.RESULT_CANCELED), ClassParameter.from(Intent.class, null));
        // The cancelled result with null data still reaches the callback exactly once.
        assertEquals(1, paid.size());
    }
}
