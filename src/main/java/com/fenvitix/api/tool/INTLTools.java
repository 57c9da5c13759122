/*
 * Gathers app-level helpers: a fixed SDK version string, opening a URL through an Android VIEW
 * intent, checking whether a package is installed, reading a channel id from the installed APK,
 * starting the Google Play in-app review flow, and delegating display-cutout calls. It also
 * declares native entry points for channel versions, network detection, DNS lookup and bind
 * rewards. The Java helpers take the current Activity from INTLSDK and the APK signing choice from
 * INTLConfig. The review flow runs asynchronously through ReviewProxy's reflection calls, and its
 * outcome is only logged.
 */
package com.fenvitix.api.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.api.cutout.INTLCutoutObserver;
import com.fenvitix.api.cutout.INTLDisplayCutout;
import com.fenvitix.api.detect_network.INTLDetectNetworkObserver;
import com.fenvitix.api.dns.INTLDNSObserver;
import com.fenvitix.api.reward.INTLBindRewardObserver;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.apkchannel.v1.ApkExternalInfoTool;
import com.fenvitix.tools.apkchannel.v2.ApkChannelTool;

import java.io.File;
import java.io.IOException;

public class INTLTools {

    /**
     * Returns a constant baked into the class; no native or config lookup is involved.
     */
    public static String getSDKVersion() {
        return "1.22.01.493";
    }

    /**
     * With no activity available, the method only logs an error and returns, so the caller gets no
     * signal that nothing was opened.
     */
    public static void openDeepLink(String url) {
        Activity activity = INTLSDK.getActivity();
        if (activity != null) {
            INTLLog.d("openDeepLink : " + url);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        } else {
            INTLLog.e("INTLSDK.getActivity() is null");
        }
    }

    /**
     * Returns false for a null context or package name. For a package that is not installed,
     * getPackageInfo throws NameNotFoundException, which is caught and logged, so packageInfo
     * stays null and the result is false.
     */
    public static boolean isAppInstalled(Context context, String ibotianPackage) {
        boolean installed = false;

        if (context == null || ibotianPackage == null) {
            return installed;
        }

        PackageInfo packageInfo = null;

        try {
            packageInfo = context.getPackageManager().getPackageInfo(ibotianPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            INTLLog.d("catch NameNotFoundException : "
                    + e.getMessage());
        }

        if (packageInfo == null) {
            installed = false;
        } else {
            installed = true;
        }

        return installed;
    }

    // get channel id from apk
    public static String getConfigChannelID(String sdkName) {
        // Requires INTLSDK.getActivity() to be non-null; there is no null check here, unlike
        // openDeepLink.
        String sourceDir = INTLSDK.getActivity().getPackageCodePath();
        String chid = null;
        try
        {
            // true is passed as the default, so the v2 reader is used unless the config entry
            // turns it off.
            if (INTLConfig.getConfig("INTL_V2_SIGN_ENABLE", true)) {
                INTLLog.d("[ " + sdkName + " V2SigningEnabled:true");
                chid = ApkChannelTool.readChannel(sourceDir);   // v2 sign
            } else {
                INTLLog.d("[ " + sdkName + " V2SigningEnabled:false");
                chid = ApkExternalInfoTool.readChannelId(new File(sourceDir)); // v1 sign
            }
            INTLLog.d("[ " + sdkName + " Comment: " + chid);
        } catch (IOException e) {
            e.printStackTrace();
            INTLLog.d("[ " + sdkName + " Read apk file for channelId Error");
            chid = null;
        }
        // Both a failed read and an empty result return "00000000", so callers cannot tell a
        // missing channel from one whose value is literally that string.
        if (EmptyUtils.isNonEmpty(chid)) {
            return chid;
        } else {
            INTLLog.d("[ " + sdkName + " nothing read from apk, so return 00000000");
            return "00000000";
        }
    }

    public static boolean showRatingAlert() {
        // Below API 21 it returns false without trying. Otherwise true is returned at once,
        // meaning only that the request was started, not that a review was shown.
        if (Build.VERSION.SDK_INT < 21) {
            return false;
        }

        // ReviewProxy logs and swallows every reflection failure and returns null. A missing
        // review library therefore still leads to a true result here, with only log lines to show
        // for it.
        final Object reviewManager = ReviewProxy.getReviewManager(INTLSDK.getActivity());
        // requestReviewFlow also sets ReviewProxy's mIsPlayCore flag from the returned task's
        // class. It must run before the listener and task calls, which pick Play Core or GMS task
        // classes from that flag.
        Object request = ReviewProxy.requestReviewFlow(reviewManager);
        ReviewProxy.addOnCompleteListener(request, new ReviewProxy.OnCompleteListener() {
            @Override
            public void onComplete(Object request) {
                INTLLog.d("Review request complete ");
                if (ReviewProxy.isSuccessful(request)) {
                    // We have some reviewInfo to start the in-app review flow.
                    Object reviewInfo = ReviewProxy.getResult(request);
                    // The flow is launched on INTLSDK.getActivityCur(), read when the request
                    // completes, while the manager was created from INTLSDK.getActivity().
                    Object flow = ReviewProxy.launchReviewFlow(reviewManager, INTLSDK.getActivityCur(), reviewInfo);
                    // The failure, success and complete listeners on the launch task only log; no
                    // result reaches the caller of showRatingAlert.
                    ReviewProxy.addOnFailureListener(flow, new ReviewProxy.OnFailureListener() {
                        @Override
                        public void onFailure(Exception error) {
                            INTLLog.d("Review OnFailure: " + error.getMessage());
                        }
                    });
                    ReviewProxy.addOnSuccessListener(flow, new ReviewProxy.OnSuccessListener() {
                        @Override
                        public void onSuccess(Object o) {
                            INTLLog.d("Review OnSuccess: " + o);
                        }
                    });
                    ReviewProxy.addOnCompleteListener(flow, new ReviewProxy.OnCompleteListener() {
                        @Override
                        public void onComplete(Object o) {
                            INTLLog.d("Review onComplete: " + ReviewProxy.isSuccessful(o));
                        }
                    });
                } else {
                    // There was some problem, log or handle the error code.
                    Exception ex = ReviewProxy.getException(request);
                    // getException can yield null, both when the task holds no exception and when
                    // the reflective call itself fails.
                    if (ex != null) {
                        INTLLog.d("Review ex:" + ex.getMessage());
                    } else {
                        INTLLog.d("Review ex but exception is null obj");
                    }
                }
            }
        });
        return true;
    }

    /**
     * Both cutout methods delegate directly to INTLDisplayCutout without adding any checks.
     */
    public static void loadDisplayCutoutData() {
        INTLDisplayCutout.loadDisplayCutoutData();
    }

    public static void setCutoutObserver(INTLCutoutObserver observer) {
        INTLDisplayCutout.setCutoutObserver(observer);
    }

    public static native String getChannelVersion(String channelName);
    public static native void setDetectNetworkObserver(INTLDetectNetworkObserver observer);
    public static native void detectNetwork(String requestInfoJson);
    public static native void queryIpByHost(String host);
    public static native String getIpByHost(String host);
    public static native void setDNSRegion(String region);
    public static native void removeHostCache(String host);
    public static native void setDNSObserver(INTLDNSObserver observer);
    /**
     * SetBindRewardObserver and QueryBindRewardListStatus keep their capitalised names, since
     * native lookup uses the exact Java name.
     */
    public static native void SetBindRewardObserver(INTLBindRewardObserver observer);
    public static native void sendBindReward(String rewardActivityId, String rewardDomainCode);
    public static native void queryBindRewardStatus(String gdid);
    public static native void QueryBindRewardListStatus(String gameId, String tag);
}
