package com.valneria.gpm.config;

import android.content.Context;

import com.valneria.gpm.util.AppConfig;
import com.valneria.gpm.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Classifies the device with the rules of the private file apm_qcc_preonce (else apm_qcc_finally)
 * and caches each answer per code and GPU in QualityCache. -1008 when no rules can be read.
 */
public class QccClassifier extends BaseCollector {

    public QccClassifier(Context context, String appId, AppConfig config) {
        super(context, config);
    }

    public int classify(String configName, String gpuVendor, String gpuRender) {
        QualityCache cache = new QualityCache(context);
        String key = configName + "|" + gpuVendor + "|" + gpuRender;
        int cached = cache.loadValue(key);
        if (cached != -111111) {
            return cached;
        }
        File rules = context.getFileStreamPath("apm_qcc_preonce");
        if (!rules.exists()) {
            rules = context.getFileStreamPath("apm_qcc_finally");
        }
        int level = judgeFile(this, rules, configName, gpuVendor, gpuRender);
        if (level >= 0) {
            cache.saveValue(key, level);
            cache.saveLevel(level);
        }
        return level;
    }

    /** The level of the rules file for a device, -1008 when the file cannot be read or parsed. */
    static int judgeFile(BaseCollector collector, File rules, String code, String gpuVendor, String gpuRender) {
        collector.cachedInfo = null;
        collector.fillInfo(gpuVendor, gpuRender);
        StringScanner scanner = new StringScanner();
        try (InputStream in = new FileInputStream(rules)) {
            if (!scanner.parse(in)) {
                return -1008;
            }
        } catch (Exception e) {
            Logger.error("qcc rules unreadable: " + e.getMessage());
            return -1008;
        }
        int level = scanner.check(collector.cachedInfo, code);
        Logger.info("qcc level of " + code + ": " + level);
        return level;
    }
}
