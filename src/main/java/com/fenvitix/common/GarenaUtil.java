/*
 * Static helpers that connect the INTL layer to the Garena SDK. They apply one-time SDK
 * configuration from INTL config values and map between Garena numeric platform types and channel
 * names. They also resolve picked image URIs to file paths, and load a bitmap by path and then
 * PNG-encode it on a worker thread. The id and key getters reread config on every call and cache
 * the values in static fields that initialize later logs. initialize needs INTLSDK to already hold
 * an activity, and it becomes a no-op after one complete run. The image flow reports failures
 * through the callback's onResult and delivers bytes through onNotify.
 */
package com.fenvitix.common;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

import com.ixtefen.sdk.android.MSDK;
import com.ixtefen.sdk.android.MSDKConfigs;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.core.INTLInnerCallback;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class GarenaUtil {
    /**
     * Set only at the end of a complete initialize, so a call that returns early because there is
     * no activity can be retried.
     */
    private static boolean isInited = false;
    /**
     * Written by getGarenaAppID and getGarenaAppKey; initialize reads these cached fields for its
     * final log after it has called the getters.
     */
    private static String mGareanAppId;
    private static String mGarenaAppKey;

    public static boolean checkFBMessengerInstalled() {
        // True when the package named here is installed, as judged by IT.isAppInstalledNative.
        return IT.isAppInstalledNative("com.facebook.orca");
    }

    /**
     * Each call starts a new thread for the encoding, so callback.onNotify runs on that worker
     * thread and not the caller's. PNG is lossless, so the quality value of 100 does not change
     * the output size.
     */
    private static void compressBitmap(@NonNull final Bitmap bitmap, final INTLInnerCallback<byte[]> callback) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                    byte[] compressed = output.toByteArray();
                    callback.onNotify(compressed);
                }
            }).start();
        } catch (Exception e) {
            // Only exceptions raised while creating or starting the thread reach this catch; they
            // are reported through onResult with codes 3 and -1.
            INTLLog.e("unknown error " + e.getMessage());
            callback.onResult(new INTLResult(3, -1, e.getMessage()));
        }
    }

    public static String getGarenaAppID() {
        // Reread from config on every call, with an empty string when the key is absent.
        mGareanAppId = INTLConfig.getConfig("GARENA_APP_SDK_ASSIGN_ID", "");
        return mGareanAppId;
    }

    public static String getGarenaAppKey() {
        mGarenaAppKey = INTLConfig.getConfig("GARENA_APP_SDK_KEY", "");
        return mGarenaAppKey;
    }

    private static String getImagePath(Uri uri, String selection) {
        String path = null;
        // Queries the current activity's content resolver. It returns null when the cursor is null,
        // has no rows or lacks the DATA column; otherwise it returns the DATA column of the first
        // row. The cursor is closed whenever one was obtained.
        Cursor cursor = INTLSDK.getActivity().getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (dataIndex >= 0) {
                    path = cursor.getString(dataIndex);
                }
            }
            cursor.close();
        }
        return path;
    }

    public static int getLoginPlatformByChannel(String channel) {
        // Reverse of getSubChannelById for the names listed, for example "Google" gives 8 and id 8
        // maps back to "Google". Ids 5 and 11 have no reverse entry. Any other name, including a
        // different letter case, yields 0, and a null channel throws from the string switch.
        switch (channel) {
            case "Line":
                return 6;
            case "Guest":
                return 4;
            case "Facebook":
                return 3;
            case "Garena":
                return 1;
            case "Google":
                return 8;
            default:
                INTLLog.e("Unknown Garena platform " + channel);
                return 0;
        }
    }

    public static String getSDKVersion(String detail) {
        // Always returns this fixed string, and logs it at error level tagged with the caller's
        // detail text.
        String sdkVersion = "5.15.2";
        INTLLog.e("[ " + detail + " ] sdkVersion : " + sdkVersion);
        return sdkVersion;
    }

    public static String getSubChannelById(int platformType) {
        // Unknown ids return an empty string, which GarenaPlatformAccount then stores as its
        // platform.
        switch (platformType) {
            case 1:
                return "Garena";
            case 8:
                return "Google";
            case 11:
                return "Twitter";
            case 3:
                return "Facebook";
            case 4:
                return "Guest";
            case 5:
                return "VK";
            case 6:
                return "Line";
            default:
                INTLLog.e("Unknown Garena platform id " + platformType);
                return "";
        }
    }

    /**
     * Document URIs are split by authority. A media document id such as "image:42" keeps the part
     * after the colon and queries external images with the selection "_id=42". A downloads
     * document id is used whole as a row id appended to the public downloads URI. Other content
     * URIs are queried directly and file URIs return their path; every remaining case returns
     * null.
     */
    public static String handleImageOnKitKat(Uri uri) {
        String imagePath = null;
        if (DocumentsContract.isDocumentUri(INTLSDK.getActivity(), uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                String id = docId.split(":")[1];
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                try {
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                            Long.valueOf(docId));
                    imagePath = getImagePath(contentUri, null);
                } catch (NumberFormatException e) {
                    INTLLog.e("downloads document id is not numeric: " + docId);
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            imagePath = getImagePath(uri, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            imagePath = uri.getPath();
        }
        return imagePath;
    }

    public static void initialize(String extra) {
        // Once a run has completed, repeated calls return immediately, so the configs are applied
        // once per process.
        if (isInited) return;

        if (INTLSDK.getActivity() == null) {
            INTLLog.e("must execute INTLSDK.initialize() first !!!");
            return;
        }

        INTLLog.i("Garena is initialing!");
        IT.reportPlugin("INTLGarena", "1.32.00.990", "Garena", MSDK.getVersionName(), extra);

        MSDKConfigs.Builder builder = new MSDKConfigs.Builder();

        // The app id is only checked and logged here; it is never passed to the builder.
        if (EmptyUtils.isEmpty(getGarenaAppID())) {
            INTLLog.e("config GARENA_APP_SDK_ASSIGN_ID is empty !");
        }

        // The key reaches the builder only when it is non-empty; otherwise the builder keeps its
        // default.
        if (EmptyUtils.isEmpty(getGarenaAppKey())) {
            INTLLog.e("config GARENA_APP_SDK_KEY is empty !");
        } else {
            builder.setAppKey(getGarenaAppKey());
        }

        // PRODUCTION only when the INTL environment is production, otherwise TEST.
        MSDK.Environment sdkEnvironment = INTLConfig.isINTLProductionEnvironment() ? MSDK.Environment.PRODUCTION
                : MSDK.Environment.TEST;
        builder.setEnvironment(sdkEnvironment);

        boolean debugMode = IT.getDebugMode("Garena", false);
        // setDebugEnable is called only when the flag is on, so with debug off the builder keeps
        // its default.
        if (debugMode) {
            INTLLog.i("enable Garena debug mode");
            builder.setDebugEnable(debugMode);
        }

        MSDKConfigs configs = builder.build();
        MSDK.setConfigs(configs);
        INTLLog.i("Garena Environment: " + configs.getEnvironment().toString());

        // the app key itself is not written to the log
        INTLLog.i("Garena app id " + mGareanAppId + "isDebug : " + debugMode + ", app key : "
                + (EmptyUtils.isEmpty(mGarenaAppKey) ? "" : "***"));
        // Set last, so an exception from any earlier step leaves the flag false and a later call
        // runs the whole setup again.
        isInited = true;
    }

    public static boolean isLinkFormCorrect(String url) {
        return !EmptyUtils.isEmpty(url) && (url.startsWith("https") || url.startsWith("http"));
    }

    public static void queryAndCompressBitmap(final String imagePath, final int methodID, final String seqID,
            final INTLInnerCallback<byte[]> callback) {
        // An empty path fails at once with 11 in both code fields, and IT.queryBitmap is never
        // called.
        if (EmptyUtils.isEmpty(imagePath)) {
            INTLLog.e("[ " + seqID + " ] imagePath is empty");
            callback.onResult(new INTLResult(methodID, 11, 11, "imagePath is empty"));
            return;
        }

        // Failures from the query and from compression both reach the caller's onResult with
        // method_id_ overwritten by the caller's methodID.
        IT.queryBitmap(new INTLInnerCallback<HashMap<String, Bitmap>>() {
            @Override
            public void onResult(INTLResult result) {
                INTLLog.e("[ " + seqID + " ] query bitmap onResult, imagePath: " + imagePath + " ,message: " + result.third_msg_);
                result.method_id_ = methodID;
                callback.onResult(result);
            }

            @Override
            public void onNotify(HashMap<String, Bitmap> params) {
                // The bitmap is used only if the map holds a non-null entry under exactly this
                // path; otherwise the caller gets onResult with codes 3 and -1.
                if (params != null && params.containsKey(imagePath) && params.get(imagePath) != null) {
                    Bitmap bitmap = params.get(imagePath);
                    GarenaUtil.compressBitmap(bitmap, new INTLInnerCallback<byte[]>() {
                        @Override
                        public void onResult(INTLResult result) {
                            INTLLog.e("[ " + seqID + " ] bitmap compress onResult, imagePath: " + imagePath + " ,message: " + result.third_msg_);
                            result.method_id_ = methodID;
                            callback.onResult(result);
                        }

                        @Override
                        public void onNotify(byte[] params) {
                            // On success the caller receives the PNG bytes here, on the
                            // compression thread.
                            callback.onNotify(params);
                        }
                    });
                } else {
                    INTLLog.e("[ " + seqID + " ] query bitmap onNotify: can't find imagePath: " + imagePath);
                    callback.onResult(new INTLResult(methodID,
                            3, -1,
                            "query bitmap onNotify: can't find imagePath: " + imagePath));
                }
            }
        }, imagePath);
    }
}
