/*
 * Shares images or videos to TikTok. executeAction turns the content into file URIs on a
 * background task, grants TikTok read access to them, then on the UI thread builds a Share.Request
 * and opens TikTok. One pending share is tracked in holder, which keeps a weak activity reference
 * and the stay-in-app receiver. Replies arrive through TiktokShareResponseActivity or
 * TiktokBroadcastReceiver, which call the handle methods; each publishes only while holder still
 * reaches its activity, and publishResult then clears holder.
 */
package com.zalsabex.sdk.plugin.impl.tiktok;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import bolts.CancellationToken;
import bolts.Task;

import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.helper.ActivityCancellationTokenSource;
import com.zalsabex.sdk.helper.SimpleActivityLifecycleCallback;
import com.zalsabex.sdk.tiktok.TiktokGreenScreenImageShareContent;
import com.zalsabex.sdk.tiktok.TiktokGreenScreenVideoShareContent;
import com.zalsabex.sdk.tiktok.TiktokImageShareContent;
import com.zalsabex.sdk.tiktok.TiktokVideoShareContent;
import com.bytedance.sdk.open.tiktok.TikTokOpenApiFactory;
import com.bytedance.sdk.open.tiktok.api.TikTokOpenApi;
import com.bytedance.sdk.open.tiktok.base.ImageObject;
import com.bytedance.sdk.open.tiktok.base.MediaContent;
import com.bytedance.sdk.open.tiktok.base.VideoObject;
import com.bytedance.sdk.open.tiktok.common.model.BaseResp;
import com.bytedance.sdk.open.tiktok.share.Share;
import com.ixtefen.android.share.model.ShareContent;
import com.ixtefen.android.share.model.ShareImageContent;
import com.ixtefen.android.share.model.ShareVideoContent;
import com.ixtefen.android.share.util.ShareUtils;
import com.ixtefen.pay.android.GGErrorCode;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TiktokVideoSharePlugin extends TikTokBasePlugin<ShareContent> {
    private static final String FILE_NAME = "tiktok_share";
    /**
     * Null when no share is pending; set just before TikTok is opened and cleared by publishResult
     * or by the next executeAction.
     */
    private ActivityRefHolder holder = null;

    @Override
    protected void executeAction(Activity activity, ShareContent request) {
        // A previous share that never got a reply is abandoned: its receiver is unregistered and
        // holder cleared before the new share starts.
        if (holder != null) {
            holder.unregisterReceiver();
        }
        holder = null;

        TikTokOpenApi tikTokOpenApi = TikTokOpenApiFactory.create(activity);
        // A null API is taken to mean the SDK was never initialized, for example because no secret
        // key was configured.
        if(tikTokOpenApi == null) {
            publishResult(activity, GGErrorCode.ERROR_IN_PARAMS.getCode(),
                    "Tiktok SDK hasn't initialized, have you configured tiktok secret key?");
            return;
        }

        // The token from ActivityCancellationTokenSource for this activity is passed to the
        // background task; if it is cancelled, the continuation reports a generic error.
        CancellationToken token = ActivityCancellationTokenSource.of(activity).getToken();
        prepareFilePaths(request, token)
                .continueWith(
                task -> {
                    if (task.isCancelled()) {
                        publishResult(
                                activity,
                                GGErrorCode.ERROR.getCode(),
                                GGErrorCode.ERROR.getStringValue());
                    } else if (!task.isFaulted()) {
                        // The copy matches createShareRequest's ArrayList parameter, since the
                        // task result may be Collections.emptyList or singletonList.
                        Share.Request shareRequest =
                                createShareRequest(
                                        request, new ArrayList<>(task.getResult()));
                        // Receiver and holder are set up before share is called, so a reply that
                        // arrives while TikTok opens already finds the activity.
                        TiktokBroadcastReceiver broadcastReceiver =
                                TiktokBroadcastReceiver.register(activity);
                        holder = new ActivityRefHolder(activity, broadcastReceiver);
                        boolean open = tikTokOpenApi.share(shareRequest);
                        // A false return is reported as TikTok not being installed; publishResult
                        // then also unregisters the receiver registered just above.
                        if (!open) {
                            publishResult(activity, GGErrorCode.APP_NOT_INSTALLED);
                        }
                    } else {
                        // Failures from prepareFilePaths, such as invalid content or exceptions
                        // thrown by ShareUtils, are reported with the exception's message.
                        publishResult(
                                activity,
                                GGErrorCode.ERROR.getCode(),
                                task.getError().getMessage());
                    }
                    return null;
                },
                Task.UI_THREAD_EXECUTOR);
    }

    @Override
    public String getId() {
        // Must equal the id that TiktokBroadcastReceiver and TiktokShareResponseActivity use to
        // look this plugin up.
        return "tiktok.share";
    }

    /**
     * Invalid content fails at once, before any background work starts. Otherwise the concrete
     * content type picks the preparer; any other ShareContent subtype yields an empty list, which
     * createShareRequest turns into a video request with no paths.
     */
    public Task<List<String>> prepareFilePaths(ShareContent content, CancellationToken cancellationToken) {
        if (!content.isValid()) {
            return Task.forError(new IllegalArgumentException(GGErrorCode.ERROR_IN_PARAMS.getStringValue()));
        }
        return Task.callInBackground(
                () -> {
                    if (content instanceof TiktokImageShareContent) {
                        return prepareImageFilePaths((TiktokImageShareContent) content);
                    } else if (content instanceof TiktokGreenScreenImageShareContent) {
                        return prepareGreenScreenImageFilePaths((TiktokGreenScreenImageShareContent) content);
                    } else if (content instanceof TiktokVideoShareContent) {
                        return prepareVideoFilePaths((TiktokVideoShareContent) content);
                    } else if (content instanceof TiktokGreenScreenVideoShareContent) {
                        return prepareGreenScreenVideoFilePaths((TiktokGreenScreenVideoShareContent) content);
                    } else {
                        return Collections.emptyList();
                    }
                },
                cancellationToken);
    }

    /**
     * Each image gets the base name with its position appended, for example tiktok_share0 and
     * tiktok_share1 for two images, so each image in one share has a distinct name; the URIs keep
     * the input order.
     */
    private List<String> prepareImageFilePaths(TiktokImageShareContent content) throws Exception {
        List<ShareImageContent> imageContents = content.getImageContents();
        List<String> result = new ArrayList<>(imageContents.size());
        int index = 0;
        Uri uri;
        for (ShareImageContent imageContent : imageContents) {
            uri = ShareUtils.getImageUri(imageContent, FILE_NAME + index);
            // Read access is granted for each URI before it is handed to the SDK.
            grantPermission(GGPlatform.getApplicationContext(), uri);
            result.add(uri.toString());
            ++index;
        }
        return result;
    }

    /**
     * Same naming as for images: the second video is named tiktok_share1.
     */
    private List<String> prepareVideoFilePaths(TiktokVideoShareContent content) throws IOException {
        List<ShareVideoContent> videoContents = content.getVideoContents();
        List<String> result = new ArrayList<>(videoContents.size());
        int index = 0;
        Uri uri;
        for (ShareVideoContent videoContent : videoContents) {
            uri = ShareUtils.getVideoUri(videoContent, FILE_NAME + index);
            grantPermission(GGPlatform.getApplicationContext(), uri);
            result.add(uri.toString());
            ++index;
        }
        return result;
    }

    /**
     * Green-screen content carries a single image, so the plain base name is used and the list has
     * one entry.
     */
    private List<String> prepareGreenScreenImageFilePaths(TiktokGreenScreenImageShareContent content) throws Exception {
        Uri uri = ShareUtils.getImageUri(content.getImageContent(), FILE_NAME);
        grantPermission(GGPlatform.getApplicationContext(), uri);
        return Collections.singletonList(uri.toString());
    }

    /**
     * Like the green-screen image case: one video, the plain base name and a one-entry list.
     */
    private List<String> prepareGreenScreenVideoFilePaths(TiktokGreenScreenVideoShareContent content) throws IOException {
        Uri uri = ShareUtils.getVideoUri(content.getVideoContent(), FILE_NAME);
        grantPermission(GGPlatform.getApplicationContext(), uri);
        return Collections.singletonList(uri.toString());
    }

    /**
     * Grants read access on the URI to both listed package names through the given context, so the
     * share works with either package.
     */
    private static void grantPermission(Context context, Uri uri) {
        context.grantUriPermission("com.zhiliaoapp.musically", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.grantUriPermission("com.ss.android.ugc.trill", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Format and media type are chosen separately: green-screen subtypes set GREEN_SCREEN, and
     * image subtypes get an ImageObject while every other type becomes a VideoObject. For example,
     * TiktokGreenScreenVideoShareContent yields GREEN_SCREEN with a VideoObject.
     */
    private Share.Request createShareRequest(ShareContent content, ArrayList<String> fileList) {
        Share.Format shareMode = Share.Format.DEFAULT;
        MediaContent mediaContent = new MediaContent();
        if (content instanceof TiktokGreenScreenImageShareContent
                || content instanceof TiktokGreenScreenVideoShareContent) {
            shareMode = Share.Format.GREEN_SCREEN;
        }

        if (content instanceof TiktokImageShareContent
                || content instanceof TiktokGreenScreenImageShareContent) {
            mediaContent.mMediaObject = new ImageObject(fileList);
        } else {
            VideoObject videoObject = new VideoObject();
            videoObject.mVideoPaths = fileList;
            mediaContent.mMediaObject = videoObject;
        }

        Share.Request req = new Share.Request();
        req.mMediaContent = mediaContent;
        // Makes the SDK return to TiktokShareResponseActivity, whose onResp passes the reply to
        // handleSDKResponse.
        req.mCallerLocalEntry = TiktokShareResponseActivity.class.getCanonicalName();
        req.mShareFormat = shareMode;

        return req;
    }

    /**
     * Publishes only while a share is pending and its activity is still reachable; otherwise the
     * reply is dropped. A failure reports the error code and message joined by ':'.
     */
    public void handleSDKResponse(BaseResp baseResp) {
        Activity activity = getActivity();
        if (activity != null) {
            if (baseResp.isSuccess()) {
                publishResult(activity, GGErrorCode.SUCCESS);
            } else {
                publishResult(activity, GGErrorCode.ERROR.getCode(),
                        baseResp.errorCode + ":" + baseResp.errorMsg);
            }
        }
    }

    /**
     * The error intent is not inspected; any such intent is reported as a parameter error.
     */
    public void handleSDKError(Intent intent) {
        Activity activity = getActivity();
        if (activity != null) {
            publishResult(activity,
                    GGErrorCode.ERROR_IN_PARAMS.getCode(),
                    GGErrorCode.ERROR_IN_PARAMS.getStringValue());
        }
    }

    /**
     * Staying in TikTok counts as success, the same result as a successful SDK reply.
     */
    public void handleUserInTiktokResponse() {
        Activity activity = getActivity();
        if (activity != null) {
            publishResult(activity, GGErrorCode.SUCCESS);
        }
    }

    /**
     * Reached for a null intent or a broadcast with an unexpected action.
     */
    public void handleUnknownBroadcastError() {
        Activity activity = getActivity();
        if (activity != null) {
            publishResult(activity,
                    GGErrorCode.ERROR.getCode(),
                    GGErrorCode.ERROR.getStringValue());
        }
    }

    @Override
    protected void publishResult(Activity activity, int status, String message) {
        super.publishResult(activity, status, message);
        if (holder != null) {
            holder.unregisterReceiver();
            holder = null;
        }
    }

    /**
     * Null when no share is pending or the activity has been garbage collected; the handle methods
     * then publish nothing.
     */
    private Activity getActivity() {
        return holder != null ? holder.activityRef.get() : null;
    }

    /**
     * Pairs the sharing activity, held weakly so a pending share does not keep it alive, with the
     * receiver registered on it.
     */
    private static class ActivityRefHolder {
        private final WeakReference<Activity> activityRef;
        private TiktokBroadcastReceiver receiver;

        public ActivityRefHolder(Activity activity, TiktokBroadcastReceiver receiver) {
            this.activityRef = new WeakReference<>(activity);
            this.receiver = receiver;
            // Lifecycle hook so the receiver is not left registered once its activity is gone.
            activity.getApplication().registerActivityLifecycleCallbacks(new SimpleActivityLifecycleCallback() {
                @Override
                public void onActivityDestroyed(Activity destroyedActivity) {
                    super.onActivityDestroyed(destroyedActivity);
                    // The callback fires for every activity in the application, so only the one
                    // this holder tracks is acted on.
                    if (destroyedActivity != activityRef.get()) return;
                    // The callback removes itself so its cleanup runs once.
                    destroyedActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
                    // Drop the receiver once the activity that registered it is destroyed.
                    ActivityRefHolder.this.unregisterReceiver();
                }
            });
        }

        /**
         * Unregisters from the activity that registered the receiver. The receiver is nulled
         * after the first call, so repeated calls do nothing.
         */
        public void unregisterReceiver() {
            Activity activity = activityRef.get();
            // Does nothing once the activity has been garbage collected or the receiver has
            // already been unregistered.
            if (receiver != null && activity != null) {
                activity.unregisterReceiver(receiver);
                receiver = null;
            }
        }
    }
}
