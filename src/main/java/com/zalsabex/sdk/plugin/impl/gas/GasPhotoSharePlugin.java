/*
 * Shares a photo with an external app. executeAction first checks the share model, that platform 1
 * is installed and that sharing is supported, and publishes an error code and returns at the first
 * check that fails. When big-image sharing is supported and the model has a non-empty file path,
 * it builds an explicit intent carrying a file URI and share metadata and starts it for a result.
 * In every other case it hands off to super.execute.
 */
package com.zalsabex.sdk.plugin.impl.gas;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.GGPhotoShare;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.helper.BBLogger;
import com.zalsabex.sdk.helper.FileUtil;
import com.zalsabex.sdk.helper.Helper;
import com.zalsabex.sdk.plugin.impl.BasePhotoSharePlugin;
import com.ixtefen.pay.android.GGErrorCode;

import java.io.File;

public class GasPhotoSharePlugin extends BasePhotoSharePlugin {

        @Override
        public Integer getRequestCode() {
            // Passed to startActivityForResult when the share intent is launched, so the returned
            // result can be matched to this plugin.
            return 2895;
        }

        @Override
        protected void executeAction(Activity activity, GGPhotoShare shareModel) {
            if (shareModel == null) {
                publishResult(activity, GGErrorCode.ERROR_IN_PARAMS.getCode());
                return;
            }

            // The checks run in a fixed order, so a missing app is reported before an unsupported
            // API.
            if (!GGPlatform.GGIsPlatformInstalled(activity, 1)) {
                publishResult(activity, GGErrorCode.APP_NOT_INSTALLED.getCode());
                return;
            }
            if (!Helper.isSupportGasShare(activity)) {
                publishResult(activity, GGErrorCode.UNSUPPORTED_API.getCode());
                return;
            }

            // Large images are passed to the GAS app by file URI; otherwise fall back to the base share
            if (Helper.isSupportGasBigImageShare(activity)) {
                final String path = shareModel.getFile();
                // A null or empty path is not an error here: it skips this branch and reaches
                // super.execute.
                if (!TextUtils.isEmpty(path)) {
                    final File imgFile = new File(path);
                    if (!imgFile.exists()) {
                        BBLogger.i("File doesn't exist:" + path);
                        publishResult(activity, GGErrorCode.UNKNOWN_ERROR.getCode(), "File doesn't exist");
                        return;
                    }
                    final Uri uri = FileUtil.getUriForFile(activity, imgFile);
                    // A null URI reports UNKNOWN_ERROR with no message text, unlike the
                    // missing-file case above.
                    if (uri == null) {
                        publishResult(activity, GGErrorCode.UNKNOWN_ERROR.getCode());
                        return;
                    }

                    final Intent shareIntent = new Intent();
                    final String gasPackage;
                    // The full package is targeted when it is installed; otherwise the lite
                    // package name is used.
                    if (Helper.isPackageInstalled("com.ixtefen.gas", activity)) {
                        gasPackage = "com.ixtefen.gas";
                    } else {
                        gasPackage = "com.ixtefen.gaslite";
                    }
                    shareIntent.setClassName(gasPackage, "com.ixtefen.gameauth.GPProxyCommonActivity");
                    shareIntent.setAction("com.ixtefen.gas.intent.GAME_SHARE");
                    shareIntent.setData(uri);
                    // Grants the receiving activity read access to the URI set as data, which it
                    // needs in order to open the image.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra("com.ixtefen.msdk.share.MediaTagName", shareModel.getMediaTag());
                    shareIntent.putExtra("com.ixtefen.msdk.share.ItemType", 1);
                    shareIntent.putExtra("com.ixtefen.msdk.share.OpenId", GGLoginSession.getCurrentSession().getOpenId());
                    shareIntent.putExtra("com.ixtefen.msdk.share.ShareTo", shareModel.getScene());
                    shareIntent.putExtra("com.ixtefen.msdk.share.MessageExt", shareModel.getMessageAction());
                    // Sends the file size in bytes as an int, so a 1,048,576-byte image sends
                    // 1048576.
                    shareIntent.putExtra("com.ixtefen.msdk.share.ImgDataLength", (int) imgFile.length());
                    shareIntent.putExtra("com.ixtefen.msdk.share.GameId", shareModel.getGameId());
                    shareIntent.putExtra("com.ixtefen.msdk.share.AutoAuth", false);
                    shareIntent.putExtra("com.ixtefen.msdk.share.SDKVer", GGPlatform.GGGetSDKVersion());
                    shareIntent.putExtra("com.ixtefen.msdk.share.SDKEnv", SDKConstants.getEnvironment().toString());

                    activity.startActivityForResult(shareIntent, getRequestCode());
                    // Returning here keeps the intent from also being followed by super.execute.
                    return;
                }
            }

            super.execute(activity, shareModel);
        }

        @Override
        protected String getIntentAction() {
            // Matches the action set on the explicit intent in executeAction.
            return "com.ixtefen.gas.intent.GAME_SHARE";
        }

        @Override
        public String getId() {
            return "gas.share.photo";
        }
}
