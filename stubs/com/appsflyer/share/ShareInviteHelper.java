/* Stand-in for AppsFlyer's ShareInviteHelper (com.appsflyer.share): invite links and invite events. */
package com.appsflyer.share;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class ShareInviteHelper {
    public static LinkGenerator generateInviteUrl(Context context) {
        return new LinkGenerator();
    }

    /** Logged as the event "af_invite" with the channel and the parameters. */
    public static void logInvite(Context context, String channel, Map<String, String> params) {
        Map<String, Object> values = new HashMap<>(params);
        values.put("af_channel", channel);
        AppsFlyerLib.getInstance().logEvent(context, "af_invite", values);
    }
}
