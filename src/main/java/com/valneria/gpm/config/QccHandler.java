/*
 * Entry point for the device-class checks, each call holding the handler's own lock. evaluate and
 * syncConfig build a fresh DclsChecker or QccSyncer per call, while classifyDevice reuses one
 * lazily created QccClassifier and first refreshes the local copies of the per-app config file. A
 * missing context, app id or parameter gives a negative code instead of an exception.
 */
package com.valneria.gpm.config;

import android.content.Context;
import android.content.SharedPreferences;
import com.valneria.gpm.apm.CacheConstants;
import com.valneria.gpm.apm.VersionChecker;
import com.valneria.gpm.util.AppConfig;
import com.valneria.gpm.util.AssetCopier;
import com.valneria.gpm.util.Logger;

public class QccHandler
{
  private Context context;
  /**
   * Created on the first classifyDevice call that has a context and app id, then reused; evaluate
   * and syncConfig never touch it.
   */
  private QccClassifier delegate;
  private AppConfig settings;
  private String appId;
  
  public QccHandler(Context context, String appId, AppConfig settings)
  {
    this.context = context;
    this.appId = appId;
    this.settings = settings;
  }
  
  /**
   * Returns -1001 when the handler lacks a context or app id, otherwise whatever the checker
   * returns.
   */
  public synchronized int evaluate(String configName, String deviceModel, String gpuName, String extra)
  {
    if ((this.context == null) || (this.appId == null))
    {
      Logger.error("QccHandler is null");
      ErrorReporter.report(1000, "handler");
      if (Logger.isLogEnabled()) {
        Logger.log(-1, "QccHandler is null");
      }
      return -1001;
    }
    return new DclsChecker(this.context, this.settings).checkByString(configName, deviceModel, gpuName, extra);
  }
  
  public synchronized int classifyDevice(String configName, String deviceModel, String gpuName)
  {
    if ((this.context != null) && (this.appId != null))
    {
      if (this.delegate == null) {
        this.delegate = new QccClassifier(this.context, this.appId, this.settings);
      }
      // On a version change the asset "QCC_"+appId replaces apm_qcc_finally, and apm_qcc_preonce
      // is rebuilt from it so both files match the new asset.
      if (new VersionChecker(this.context, this.settings).needsVersionUpdate() && (this.appId != null))
      {
        Logger.info("Version changed, needs to flush cached info and cp files");
        AssetCopier.copyAsset(this.context, "QCC_" + this.appId, "apm_qcc_finally");
        AssetCopier.deleteFile(this.context, "apm_qcc_preonce");
        AssetCopier.copyFile(this.context, "apm_qcc_finally", "apm_qcc_preonce");
      }
      // Without a fallback file both copies are rebuilt and every entry in
      // CacheConstants.PREFS_NAME, the store QualityCache reads, is cleared, so its reads return
      // their defaults afterwards.
      if (!this.context.getFileStreamPath("apm_qcc_finally").exists() && (this.appId != null))
      {
        Logger.info("can not find fallback file, cp qcc from asset");
        AssetCopier.copyAsset(this.context, "QCC_" + this.appId, "apm_qcc_finally");
        AssetCopier.copyFile(this.context, "apm_qcc_finally", "apm_qcc_preonce");
        Logger.debug("end cp asset file");
        SharedPreferences preferences = this.context.getSharedPreferences(CacheConstants.PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
          SharedPreferences.Editor editor = preferences.edit();
          editor.clear();
          editor.commit();
        }
      }
      // Parameters are checked only here, so the file refresh above happens even for a call that
      // then fails with -1002.
      if ((configName != null) && (deviceModel != null) && (gpuName != null))
      {
        int result = this.delegate.classify(configName, deviceModel, gpuName);
        if (Logger.isLogEnabled()) {
          Logger.log(0, "judge device class: " + result);
        }
        return result;
      }
      Logger.error("Param is null");
      ErrorReporter.report(1001, "Qcc");
      if (Logger.isLogEnabled()) {
        Logger.log(-1, "Param is null");
      }
      return -1002;
    }
    Logger.error("QccHandler is null");
    ErrorReporter.report(1000, "handler");
    if (Logger.isLogEnabled()) {
      Logger.log(-1, "QccHandler is null");
    }
    return -1001;
  }
  
  /**
   * Checks run in the order context, app id, config name, returning -1006, -1005 or -7 for the
   * first missing one; version and extra may be null.
   */
  public synchronized int syncConfig(String configName, String version, String extra)
  {
    if (this.context == null)
    {
      Logger.error("DCLS SYNC, context is null, return");
      return -1006;
    }
    if (this.appId == null)
    {
      Logger.error("DCLS SYNC, appid is null, return");
      return -1005;
    }
    if (configName == null)
    {
      Logger.error("DCLS SYNC, configName is null, return");
      return -7;
    }
    return new QccSyncer(this.context, this.appId, this.settings).sync(configName, version, extra);
  }
}
