package com.zalsabex.sdk.plugin.impl;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.zalsabex.sdk.GGPhotoShare;
import com.zalsabex.sdk.helper.FileUtil;
import com.zalsabex.sdk.plugin.GGPlugin;
import com.zalsabex.sdk.plugin.PluginResult;
import com.ixtefen.pay.android.GGErrorCode;

import java.io.File;

/**
 * Shares a photo to the app that handles {@link #getIntentAction()}; that app's answer comes back
 * under {@link #getRequestCode()}: RESULT_OK is success, anything else a cancel.
 */
public abstract class BasePhotoSharePlugin extends GGPlugin<GGPhotoShare, PluginResult> {

    protected abstract String getIntentAction();

    /** The plain share intent: the photo's file Uri (when the file exists) and the share fields. */
    public void execute(Activity activity, GGPhotoShare shareModel) {
        Intent intent = new Intent(getIntentAction());
        String path = shareModel.getFile();
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            intent.setData(FileUtil.getUriForFile(activity, new File(path)));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra("com.ixtefen.msdk.share.MediaTagName", shareModel.getMediaTag());
        intent.putExtra("com.ixtefen.msdk.share.ShareTo", shareModel.getScene());
        intent.putExtra("com.ixtefen.msdk.share.MessageExt", shareModel.getMessageAction());
        intent.putExtra("com.ixtefen.msdk.share.GameId", shareModel.getGameId());
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            publishResult(activity, GGErrorCode.APP_NOT_INSTALLED);
            return;
        }
        activity.startActivityForResult(intent, getRequestCode());
    }

    @Override
    public boolean onActivityResult(Activity activity, int resultCode, Intent data) {
        publishResult(activity, resultCode == Activity.RESULT_OK ? GGErrorCode.SUCCESS : GGErrorCode.USER_CANCELLED);
        return true;
    }
}
