package com.valneria.gpm.config;

import android.content.Context;

import com.valneria.gpm.util.AppConfig;
import com.valneria.gpm.util.AssetCopier;

/**
 * The synchronous check: judges the shipped rules (apm_qcc_finally, copied from the asset
 * QCC_appId when missing) at once, without the cache.
 */
public class QccSyncer extends BaseCollector {
    private final String appId;

    public QccSyncer(Context context, String appId, AppConfig config) {
        super(context, config);
        this.appId = appId;
    }

    public int sync(String configName, String gpuVendor, String gpuRender) {
        if (!context.getFileStreamPath("apm_qcc_finally").exists()) {
            AssetCopier.copyAsset(context, "QCC_" + appId, "apm_qcc_finally");
        }
        return QccClassifier.judgeFile(this, context.getFileStreamPath("apm_qcc_finally"), configName, gpuVendor, gpuRender);
    }
}
