/*
 * Connects the INTL friend interface to the Garena share SDK. sendMessage and share read a
 * "subChannel" key from the request's extra JSON and pass the request to a Facebook, Line or
 * game-friend helper. Each helper checks the request type and fields, then hands the content to
 * one ShareManager that every path shares. Every outcome is reported through
 * IT.onPluginRetCallback with the caller's observer id and seq id: early validation failures,
 * synchronous exceptions and the SDK's later answer. INTLGarenaFriendCallback carries each
 * request's observer, seq and method ids into the SDK callback, so the later answer reaches the
 * same caller.
 */
package com.fenvitix.friend;

import android.graphics.Bitmap;

import com.ixtefen.sdk.android.Callback;
import com.ixtefen.sdk.android.MSDK;
import com.ixtefen.sdk.android.Result;
import com.ixtefen.sdk.android.login.AccountManager;
import com.ixtefen.sdk.android.model.CommonError;
import com.ixtefen.sdk.android.model.MSDKError;
import com.ixtefen.sdk.android.share.ShareManager;
import com.ixtefen.sdk.android.share.facebook.model.FacebookShareImageContent;
import com.ixtefen.sdk.android.share.model.GameRequestParams;
import com.ixtefen.sdk.android.share.model.ShareImageFileContent;
import com.ixtefen.sdk.android.share.model.ShareTextContent;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.api.friend.INTLFriendResult;
import com.fenvitix.common.GarenaUtil;
import com.fenvitix.core.INTLInnerCallback;
import com.fenvitix.core.friend.FriendInterface;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Friend plugin for the Garena channel: it reports no backend support, needs no channel uid and
 * offers no friend listing, so its working paths are the outgoing shares and messages.
 */
public class GarenaFriend implements FriendInterface {

    /**
     * Created once in the constructor and reused by every helper. The first argument of each share
     * call selects the target: 3 in the Facebook helpers and 6 in the Line helper.
     */
    private final ShareManager shareManager;

    /**
     * Runs GarenaUtil.initialize with the seq id before creating the ShareManager, which takes
     * whatever activity INTLSDK.getActivity() returns at construction time.
     */
    public GarenaFriend(String seqID) {
        INTLLog.i("[ " + seqID + "]  Garena Friend initialize start ");
        GarenaUtil.initialize(seqID);

        shareManager = new ShareManager(INTLSDK.getActivity());
    }

    /**
     * Always false, whatever the parameters or sub-channel.
     */
    @Override
    public boolean isBackendSupported(INTLBaseParams baseParams, int subChannelFromBackend) {

        return false;
    }

    /**
     * Always false; requests on this channel never ask for a channel uid.
     */
    @Override
    public boolean needChannelUid(INTLBaseParams baseParams, INTLFriendReqInfo reqInfo) {
        return false;
    }

    /**
     * The sub-channel picks the helper, and each helper checks reqInfo.type_ itself. Line gets
     * method id 202 here but 201 from share, and that id goes into every result the helper
     * reports. This catch only sees exceptions thrown synchronously by a helper, which become ret
     * code 3 with third value -1 and the exception message; failures that arrive later through the
     * SDK callback never pass through it.
     */
    @Override
    public void sendMessage(INTLBaseParams baseParams, INTLFriendReqInfo reqInfo) {
        INTLLog.i("[ " + baseParams.seq_id_ + " ] with args reqInfo = " + reqInfo.toString() +
                " observerId:");

        String subChannel = IT.getJsonString(reqInfo.extra_json_, "subChannel");

        // A missing or empty subChannel stops here with ret code 11. This early result carries the
        // caller's own method_id_, while the helpers stamp fixed ids.
        if (EmptyUtils.isEmpty(subChannel)) {
            INTLLog.e("[ " + baseParams.seq_id_ + " ] need to assign subChannel in reqInfo.extraJson");
            IT.onPluginRetCallback(201, new INTLResult(baseParams.method_id_,
                            11, 11,
                            "need to assign subChannel in reqInfo.extraJson"),
                    baseParams.seq_id_);
            return;
        }

        try {
            // The match is exact and case-sensitive, so "facebook" in lower case falls to the
            // default branch and gets ret code 7.
            switch (subChannel) {
                case "Facebook":
                    sendToFacebook(reqInfo, baseParams.seq_id_, 201);
                    break;
                case "Line":
                    shareOrSendToLine(reqInfo, baseParams.seq_id_, 201, 202);
                    break;
                case "GameFriends":
                    sendToGameFriend(reqInfo, baseParams.seq_id_, 201);
                    break;
                default:
                    INTLLog.e("[ " + baseParams.seq_id_ + " ] not support sendMessage type : " + subChannel);
                    IT.onPluginRetCallback(201, new INTLResult(baseParams.method_id_,
                            7, 7,
                            "not support sendMessage type : " + subChannel), baseParams.seq_id_);
                    break;
            }
        } catch (Exception e) {
            INTLLog.e("[ " + baseParams.seq_id_ + " ] sendMessage error, message: " + e.getMessage());
            IT.onPluginRetCallback(201, new INTLResult(baseParams.method_id_,
                            3, -1, e.getMessage()),
                    baseParams.seq_id_);
        }
    }

    /**
     * Friend listing is not offered. Every call reports ret code 7 with the message from
     * IT.getRetMsg(7), sent to observer 202 with method id 203.
     */
    @Override
    public void queryFriends(INTLBaseParams baseParams, int startIndex, int count,
                             boolean shouldGetInstallInfos) {
        INTLLog.e("[ " + baseParams.seq_id_ + " ] not support queryFriends");
        INTLResult ret = null;

        // The result is built from an empty JSON object. If that constructor throws JSONException,
        // ret stays null and the callback below still fires with null.
        try {
            ret = new INTLFriendResult(new JSONObject());
            ret.ret_code_ = 7;
            ret.ret_msg_ = IT.getRetMsg(7);
            ret.method_id_ = 203;
        } catch (JSONException e) {
            INTLLog.e("[ " + baseParams.seq_id_ + " ] queryFriends json exception");
        }

        IT.onPluginRetCallback(202, ret, baseParams.seq_id_);
    }

    /**
     * Unlike sendMessage, every result produced here or in the helpers it calls uses the fixed
     * method id 201, not baseParams.method_id_, including the early missing-subChannel result.
     */
    @Override
    public void share(INTLBaseParams baseParams, INTLFriendReqInfo reqInfo) {
        INTLLog.i("[ " + baseParams.seq_id_ + " ] with args reqInfo = " + reqInfo.toString() +
                " observerId:201");

        String subChannel = IT.getJsonString(reqInfo.extra_json_, "subChannel");

        if (EmptyUtils.isEmpty(subChannel)) {
            INTLLog.e("[ " + baseParams.seq_id_ + " ] need to assign subChannel in reqInfo.extraJson");
            IT.onPluginRetCallback(201, new INTLResult(201,
                            11, 11,
                            "need to assign subChannel in reqInfo.extraJson"),
                    baseParams.seq_id_);
            return;
        }

        try {
            switch (subChannel) {
                case "Facebook":
                    shareToFacebook(reqInfo, baseParams.seq_id_, 201);
                    break;
                case "Line":
                    shareOrSendToLine(reqInfo, baseParams.seq_id_, 201, 201);
                    break;
                // "GameFriends" and "Garena" fall through to default, so both get ret code 7 like
                // any unknown value.
                case "GameFriends":
                case "Garena":
                default:
                    INTLLog.e("[ " + baseParams.seq_id_ + " ] not support share type : " + subChannel);
                    IT.onPluginRetCallback(201, new INTLResult(201,
                            7, 7,
                            "not support share type : " + subChannel), baseParams.seq_id_);
                    break;
            }
        } catch (Exception e) {
            INTLLog.e("[ " + baseParams.seq_id_ + " ] share error, message: " + e.getMessage());
            IT.onPluginRetCallback(201, new INTLResult(201,
                            3, -1, e.getMessage()),
                    baseParams.seq_id_);
        }

    }

    /**
     * Branches on reqInfo.type_. 10001 sends text plus a link and 10002 sends an image, and both
     * run only after the Messenger install check passes. 10003 builds a game request. Every result
     * from this helper carries method id 202 and goes to observerId.
     */
    private void sendToFacebook(INTLFriendReqInfo reqInfo, String seqID, int observerId) {
        switch (reqInfo.type_) {
            case 10001:
                if (!GarenaUtil.checkFBMessengerInstalled()) {
                    INTLLog.e("[ " + seqID + " ] FB Messenger app is not installed");
                    IT.onPluginRetCallback(observerId, new INTLResult(202,
                                    15, 15,
                                    "FB Messenger app is not installed"),
                            seqID);
                    return;
                }

                // Allowed content between schemes: http, https
                if (!GarenaUtil.isLinkFormCorrect(reqInfo.link_)) {
                    INTLLog.e("[ " + seqID + " ] info.link must start with http or https");
                    IT.onPluginRetCallback(observerId, new INTLResult(202,
                                    11, 11,
                                    "info.link must start with http or https"),
                            seqID);
                    return;
                }

                // The description becomes the body and link_ the link. The SDK's answer comes
                // later through INTLGarenaFriendCallback, not from this call.
                ShareTextContent shareTextContent = new ShareTextContent.Builder()
                        .content(reqInfo.description_)
                        .link(reqInfo.link_)
                        .build();

                shareManager.share(3, shareTextContent, new INTLGarenaFriendCallback(observerId, seqID,
                        202));
                break;
            case 10002:
                if (!GarenaUtil.checkFBMessengerInstalled()) {
                    INTLLog.e("[ " + seqID + " ] FB Messenger app is not installed");
                    IT.onPluginRetCallback(observerId, new INTLResult(202,
                                    15, 15,
                                    "FB Messenger app is not installed"),
                            seqID);
                    return;
                }

                // The image is passed as a file path straight from image_path_, wrapped in the
                // Facebook image builder; no bitmap is loaded or copied here.
                FacebookShareImageContent shareImageContent = new FacebookShareImageContent.Builder()
                        .images(new ShareImageFileContent(reqInfo.image_path_))
                        .build();
                shareManager.share(3, shareImageContent, new INTLGarenaFriendCallback(observerId, seqID,
                        202));
                break;
            case 10003:
                // 10003 needs a non-empty description because it becomes the request message;
                // title_ is passed through without any check.
                if (EmptyUtils.isEmpty(reqInfo.description_)) {
                    INTLLog.e("[ " + seqID + " ] reqInfo.desc is empty");
                    IT.onPluginRetCallback(observerId, new INTLResult(202,
                                    11, 11,
                                    "reqInfo.desc is empty"),
                            seqID);
                    return;
                }

                // With a user id, the request goes to that single user, who is also set as the
                // objectId. Without one, inviteFriends is called with only the title and message.
                if (EmptyUtils.isNonEmpty(reqInfo.user_)) {
                    try {
                        GameRequestParams params = new GameRequestParams.Builder()
                                .title(reqInfo.title_)
                                .message(reqInfo.description_)
                                .objectId(reqInfo.user_).build();
                        shareManager.shareGameMessageToFriends(3, params,
                                Collections.singletonList(reqInfo.user_), new INTLGarenaFriendCallback(observerId, seqID,
                                        202));
                    } catch (NumberFormatException e) {
                        INTLLog.e("[ " + seqID + " ] invalid Facebook userId format : " + reqInfo.user_);
                        IT.onPluginRetCallback(observerId, new INTLResult(202,
                                        3, 11,
                                        "reqInfo.user is not a num"),
                                seqID);
                    }
                } else {
                    GameRequestParams params = new GameRequestParams.Builder()
                            .title(reqInfo.title_)
                            .message(reqInfo.description_).build();

                    shareManager.inviteFriends(3, params, new INTLGarenaFriendCallback(observerId, seqID,
                            202));
                }
                break;
            default:
                INTLLog.e("[ " + seqID + " ] not support send type to Facebook: " + reqInfo.type_);
                IT.onPluginRetCallback(observerId, new INTLResult(202,
                                7, 7,
                                "not support send type to Facebook: " + reqInfo.type_),
                        seqID);
                break;
        }
    }

    /**
     * Serves both share and sendMessage for Line, and methodId is passed in so the same code can
     * stamp 201 or 202 on its results. The installed-app check runs before the type switch. For
     * example, an unsupported type on a device without the app reports ret code 15, not 7.
     */
    private void shareOrSendToLine(INTLFriendReqInfo reqInfo, String seqID, int observerId, int methodId) {
        if (!MSDK.isPlatformAppInstalled(6)) {
            INTLLog.e("[ " + seqID + " ] Line app is not installed");
            IT.onPluginRetCallback(observerId, new INTLResult(methodId,
                            15, 15,
                            "Line app is not installed"),
                    seqID);
            return;
        }

        switch (reqInfo.type_) {
            case 10001:
                if (!GarenaUtil.isLinkFormCorrect(reqInfo.link_)) {
                    INTLLog.e("[ " + seqID + " ] info.link must start with http or https");
                    IT.onPluginRetCallback(observerId, new INTLResult(methodId,
                                    11, 11,
                                    "info.link must start with http or https"),
                            seqID);
                    return;
                }

                ShareTextContent shareTextContent = new ShareTextContent.Builder()
                        .content(reqInfo.description_)
                        .link(reqInfo.link_)
                        .build();

                shareManager.share(6, shareTextContent,
                        new INTLGarenaFriendCallback(observerId, seqID, methodId));
                break;
            case 10002:
                // The image case checks two things in order: a non-empty image path, then a
                // logged-in account. A missing login gives ret code 7, the same code used for
                // unsupported types.
                if (EmptyUtils.isEmpty(reqInfo.image_path_)) {
                    INTLLog.e("[ " + seqID + " ] reqInfo.imagePath is empty");
                    IT.onPluginRetCallback(observerId, new INTLResult(methodId,
                                    11, 11,
                                    "reqInfo.imagePath is empty"),
                            seqID);
                    return;
                }

                if (!AccountManager.isLoggedIn()) {
                    INTLLog.e("[ " + seqID + " ] not login garena");
                    IT.onPluginRetCallback(observerId, new INTLResult(methodId,
                                    7, 7,
                                    "not login garena"),
                            seqID);
                    return;
                }

                // Asks IT.queryBitmap for the bitmap of image_path_, and the work continues in the
                // two callbacks below rather than in this method. onResult forwards the query's
                // own result. onNotify receives bitmaps keyed by path and carries on with the
                // share.
                IT.queryBitmap(new INTLInnerCallback<HashMap<String, Bitmap>>(seqID) {
                    @Override
                    public void onResult(INTLResult result) {
                        INTLLog.i("[ " + seqID + " ] queryBitmap onResult : " + result.toString());
                        // The result comes from the bitmap query, so its method id is overwritten
                        // to match this Line request before it is forwarded.
                        result.method_id_ = methodId;
                        IT.onPluginRetCallback(observerId, result, seqID);
                    }

                    @Override
                    public void onNotify(HashMap<String, Bitmap> pathSet) {
                        // The map must hold a bitmap under exactly the requested path. An empty
                        // map and a map keyed by a different path both end with ret code 11 and
                        // third value -1.
                        if (EmptyUtils.isEmpty(pathSet) || pathSet.get(reqInfo.image_path_) == null) {
                            INTLLog.e("[ " + seqID + " ] failed to deal image:" + reqInfo.image_path_);
                            IT.onPluginRetCallback(observerId, new INTLResult(methodId,
                                            11, -1,
                                            "failed to deal image"),
                                    seqID);
                            return;
                        }

                        FileOutputStream out = null;
                        try {
                            Bitmap bitmap = pathSet.get(reqInfo.image_path_);
                            // The copy is written under the "garena-line-share" storage folder. A
                            // null folder ends with ret code 3 before any file is opened.
                            File pluginDirPath = IT.getStoragePath(INTLSDK.getActivity(), "garena-line-share");
                            if (pluginDirPath == null) {
                                INTLLog.e("[ " + seqID + " ] failed to save image : " + reqInfo.image_path_);
                                IT.onPluginRetCallback(observerId, new INTLResult(methodId,
                                                3, -1,
                                                "failed to save image"),
                                        seqID);
                                return;
                            }
                            // Each save gets a new file named by the current time in milliseconds,
                            // for example 1234567.png.
                            File imageFile = new File(pluginDirPath, System.currentTimeMillis() + ".png");
                            out = new FileOutputStream(imageFile);
                            // PNG is lossless, so the quality argument 100 has no effect. If
                            // compress returns false, ret code 3 is reported and the share call is
                            // skipped.
                            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                                INTLLog.e("[ " + seqID + " ] save bitmap fail");
                                IT.onPluginRetCallback(observerId, new INTLResult(methodId,
                                                3, -1,
                                                "save bitmap fail"),
                                        seqID);
                                return;
                            }

                            // The SDK gets the absolute path of the saved copy, not the caller's
                            // image_path_. The success log below only means the share call was
                            // made; the real outcome arrives through INTLGarenaFriendCallback.
                            ShareImageFileContent shareImageContent = new ShareImageFileContent(imageFile.getAbsolutePath());

                            shareManager.share(6, shareImageContent,
                                    new INTLGarenaFriendCallback(observerId, seqID, methodId));
                            INTLLog.i("[ " + seqID + " ] Garena Line send with image success");
                        } catch (Exception e) {
                            INTLLog.e("[ " + seqID + " ] compress bitmap fail : " + e.getMessage());
                            IT.onPluginRetCallback(observerId, new INTLResult(methodId,
                                            3, -1,
                                            "compress bitmap fail"),
                                    seqID);
                        } finally {
                            // This runs on every path once the stream may be open, including the
                            // early return after a failed compress, so the file handle is
                            // released. A failed close is only logged.
                            try {
                                if (out != null) {
                                    out.close();
                                }
                            } catch (Exception e) {
                                INTLLog.e("[ " + seqID + " ] close output stream error : " + e.getMessage());
                            }
                        }
                    }
                }, reqInfo.image_path_);
                break;
            default:
                INTLLog.e("[ " + seqID + " ] not support send or share type to Line: " + reqInfo.type_);
                IT.onPluginRetCallback(observerId, new INTLResult(methodId,
                                7, 7,
                                "not support send or share type to Line: " + reqInfo.type_),
                        seqID);
                break;
        }
    }

    /**
     * Game friends accept only type 10000. Any other type reports ret code 7 with method id 202.
     */
    private void sendToGameFriend(INTLFriendReqInfo reqInfo, String seqID, int observerId) {
        if (reqInfo.type_ != 10000) {
            INTLLog.e("[ " + seqID + " ] not support send type to GameFriend: " + reqInfo.type_);
            IT.onPluginRetCallback(observerId, new INTLResult(202,
                            7, 7,
                            "not support send type to GameFriend: " + reqInfo.type_),
                    seqID);
            return;
        }

        // Reads "fbObjectId" from the extra JSON and splits the comma-separated user_ into a list.
        // For example, "12,34" gives ["12", "34"], and a null user_ leaves the list empty. The game
        // request goes to those Facebook friends. An exception here reports ret code 3 with its
        // message.
        try {
            String fbObjectId = IT.getJsonString(reqInfo.extra_json_, "fbObjectId");
            ArrayList<String> fbUserIds = new ArrayList<>();

            String user = reqInfo.user_;
            if (user != null) {
                String[] split = user.split(",");
                java.util.Collections.addAll(fbUserIds, split);
            }
            GameRequestParams params = new GameRequestParams.Builder()
                    .title(reqInfo.title_)
                    .message(reqInfo.description_)
                    .objectId(fbObjectId).build();
            shareManager.shareGameMessageToFriends(3, params, fbUserIds,
                    new INTLGarenaFriendCallback(observerId, seqID, 202));
        } catch (Exception e) {
            INTLLog.e("[ " + seqID + " ] sendToGameFriend error, message: " + e.getMessage());
            IT.onPluginRetCallback(observerId, new INTLResult(202,
                            3, -1, e.getMessage()),
                    seqID);
        }
    }

    /**
     * Branches on reqInfo.type_ and stamps method id 201 on every result. Unlike sendToFacebook,
     * it makes no Messenger install check for any type.
     */
    private void shareToFacebook(INTLFriendReqInfo reqInfo, String seqID, int observerId) {
        switch (reqInfo.type_) {
            case 10000: // 文字分享
                ShareTextContent shareTextContent;

                // A missing hashtag becomes an empty string and the link is set to an empty
                // string, so this share carries only the description and an optional hashtag.
                String hashTag = IT.getJsonString(reqInfo.extra_json_, "hashtag");
                if (EmptyUtils.isEmpty(hashTag)) {
                    hashTag = "";
                }
                shareTextContent = new ShareTextContent.Builder()
                        .content(reqInfo.description_)
                        .hashtags(hashTag)
                        .link("")
                        .build();
                shareManager.share(3, shareTextContent, new INTLGarenaFriendCallback(observerId, seqID, 201));
                break;
            case 10001: // 文本和链接的分享
                // Allowed content between schemes: http, https
                if (!GarenaUtil.isLinkFormCorrect(reqInfo.link_)) {
                    INTLLog.e("[ " + seqID + " ] info.link must start with http or https");
                    IT.onPluginRetCallback(observerId, new INTLResult(201,
                                    11, 11,
                                    "info.link must start with http or https"),
                            seqID);
                    return;
                }

                shareTextContent = new ShareTextContent.Builder()
                        .content(reqInfo.description_)
                        .link(reqInfo.link_)
                        .build();
                shareManager.share(3, shareTextContent, new INTLGarenaFriendCallback(observerId, seqID, 201));
                break;
            // As in the send path, the image goes to the SDK as a file path taken straight from
            // image_path_. It is not loaded or copied the way the Line image case does it.
            case 10002: // 分享图片
                FacebookShareImageContent shareImageContent = new FacebookShareImageContent.Builder()
                        .images(new ShareImageFileContent(reqInfo.image_path_))
                        .build();
                shareManager.share(3, shareImageContent, new INTLGarenaFriendCallback(observerId, seqID, 201));
                break;
            default:
                INTLLog.e("[ " + seqID + " ] not support share type to Facebook: " + reqInfo.type_);
                IT.onPluginRetCallback(observerId, new INTLResult(201,
                                7, 7,
                                "not support share type to Facebook: " + reqInfo.type_),
                        seqID);
                break;
        }
    }

    /**
     * True only when a last login record exists and its platform equals platformId. The record is
     * fetched twice: once for the null check and once for the comparison.
     */
    private boolean isCurrentLoginPlatform(int platformId) {
        return AccountManager.getLastLoginRecord() != null && AccountManager.getLastLoginRecord().getLoginPlatform() == platformId;
    }


    /**
     * Turns one SDK answer into one INTLResult. Each instance holds the observer id, seq id and
     * method id of a single request, so the answer goes back to the caller that started it.
     */
    private class INTLGarenaFriendCallback implements Callback<String> {
        int mObserverID;
        String mSeqID;
        int mMethodID;

        INTLGarenaFriendCallback(int observerID, String seqID, int methodId) {
            mObserverID = observerID;
            mSeqID = seqID;
            mMethodID = methodId;
        }

        /**
         * Mapping of results: null gives ret code 9999 with third value 19, and success gives ret
         * code 0. A user cancellation gives 2 with the SDK's code and message, and any other error
         * gives 9999 with the SDK's code and message.
         */
        @Override
        public void onResult(Result<String> garenaResult) {
            INTLResult ret;

            if (garenaResult == null) {
                INTLLog.e("[ " + mSeqID + " ] INTLGarenaFriendCallback garenaResult is null");
                ret = new INTLResult(mMethodID,
                        9999,
                        19,
                        " garenaResult is null");
            } else if (garenaResult.isSuccess()) {
                INTLLog.i("[ " + mSeqID + " ] INTLGarenaFriendCallback: Success");
                ret = new INTLResult(mMethodID, 0);
            } else {
                MSDKError errorInfo = garenaResult.getErrorInfo();

                INTLLog.i("[ " + mSeqID + " ] INTLGarenaFriendCallback garenaResult: ErrorMessage = " + errorInfo.getMessage()
                        + ", ErrorCode = " + errorInfo.getCode()
                        + ", StackTrace = " + Arrays.toString(errorInfo.getStackTrace()));

                // Cancellation is recognised only by comparing numeric codes with
                // CommonError.USER_CANCELLED. An error with any other code, whatever its message,
                // maps to 9999.
                if (errorInfo.getCode() == CommonError.USER_CANCELLED.getCode()) {
                    ret = new INTLResult(mMethodID, 2, errorInfo.getCode(), errorInfo.getMessage());
                } else {
                    ret = new INTLResult(mMethodID, 9999, errorInfo.getCode(), errorInfo.getMessage());
                }
            }

            // Every branch above sets ret first, so each SDK answer produces exactly one plugin
            // callback.
            IT.onPluginRetCallback(mObserverID, ret, mSeqID);
        }
    }

}
