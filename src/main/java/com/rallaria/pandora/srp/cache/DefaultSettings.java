/*
 * Reads record_config.cfg from the app assets once into a Properties table and serves its entries
 * through typed getters with fallback defaults. The one-argument getProperty calls init, and every
 * typed getter goes through it, so the first use of any getter triggers the load. Values are
 * converted by StringUtils.transStringToSafe together with the caller's default. A missing or
 * unreadable file leaves an empty table, so lookups then find no keys.
 */
package com.rallaria.pandora.srp.cache;

import android.content.Context;
import android.graphics.PointF;

import app.util.AppContext;
import com.rallaria.pandora.srp.util.StringUtils;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * DefaultSettings 类
 */
public class DefaultSettings {

    private static final String TAG = "PSR DefaultSettings";

    private static final String KEY_MUSIC_ENGINE_IN_GAME = "GameInnerMusicEngine";
    private static final String KEY_SUPPORTED_MUSIC_IN_GAME = "IsSupportGameInnerMusic";
    private static final String KEY_Reuse_SR_Permission = "ReuseScreenRecordPermission";
    private static final String KEY_SUPPORTED_GALLERY = "IsSupportGallery";
    private static final String KEY_SUPPORTED_INTERRUPT = "IsSupportRecordPauseAndRestart";
    private static final String KEY_ENABLE_MATER_MASK = "EnableWaterMask";
    private static final String showForceStopRecordWarn = "ShowForceStopRecordWarn";
    private static final String KEY_BGM_AUDIO_COUNT = "BgmAudioCount";
    private static final String KEY_FREE_RECORD_MIN_DURATION = "FreeRecordMinDuration";
    private static final String KEY_HIGHEST_BITRATE = "HighestBitrate";
    private static final String KEY_NORMAL_BITRATE = "NormalBitrate";
    private static final String KEY_LOW_BITRATE = "LowBitrate";
    private static final String KEY_SUPPORTED_MEDIA_KEY_PROFILE = "IsSupportMediaKeyProfile";

    /**
     * Eager singleton: the context and the loaded table live on this one instance.
     */
    private static final DefaultSettings mInstance = new DefaultSettings();

    public static DefaultSettings getInstance() {
        return mInstance;
    }

    private static final String RECORD_CONFIG_FILE_NAME = "record_config.cfg";

    private Properties mAssetProperties;
    /**
     * Volatile so a thread that sees true on the unlocked first check also sees the
     * mAssetProperties written before it.
     */
    private volatile boolean isInit;

    private Context mContext;

    /**
     * 竖屏
     */
    public static final int ORIENTATION_PORTRAIT = 1;

    /**
     * 横屏
     */
    public static final int ORIENTATION_LANDSCAPE = 2;

    /**
     * The unlocked check skips the lock once loaded; the second check inside the lock stops two
     * racing threads from both loading. If mContext is still null after falling back to
     * AppContext.context, the getApplicationContext call throws NullPointerException.
     */
    public void init() {
        if (isInit) {
            return;
        }
        if (mContext == null) {
            mContext = AppContext.context;
        }
        synchronized (this) {
            if (isInit) {
                return;
            }
            loadAssetProperties(mContext.getApplicationContext());
            // Set even when loading failed, so a broken file is not retried for the life of the
            // instance.
            isInit = true;
        }
    }

    private void loadAssetProperties(Context context) {
        // Created before opening the file so that a failed open still leaves a non-null, empty
        // table.
        mAssetProperties = new Properties();
        InputStream is = null;
        try {
            is = context.getAssets().open(RECORD_CONFIG_FILE_NAME);
            // A UTF-8 reader lets values carry non-Latin text, whereas Properties.load on a raw
            // stream assumes ISO-8859-1.
            mAssetProperties.load(new InputStreamReader(is, "UTF-8"));
        } catch (Exception e) {
            LogUtil.e(TAG, "load asset properties failed: " + e);
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    LogUtil.e(TAG, "load asset properties close failed: " + e);
                }
            }
        }

    }

    /**
     * After init a missing key comes back as "" rather than null, which the typed overloads must
     * handle.
     */
    public String getProperty(String name) {
        init();
        return getProperty(name, "");
    }

    /**
     * Does not call init: before loading it returns null whatever defaultValue is; afterwards a
     * missing key yields defaultValue.
     */
    public String getProperty(String name, String defaultValue) {
        if (mAssetProperties == null) {
            return null;
        }

        String property = mAssetProperties.getProperty(name);
        if (property == null) {
            property = mAssetProperties.getProperty(name);
            LogUtil.i(TAG, "try read from assets debug config: [" + name + "=" + property + "]");
        }
        return (property != null) ? property : defaultValue;
    }

    public int getProperty(String name, int defaultValue) {
        // An absent key arrives here as "", leaving the fallback decision to transStringToSafe.
        String value = getProperty(name);
        return StringUtils.transStringToSafe(value, defaultValue);
    }

    public boolean getProperty(String name, boolean defaultValue) {
        String value = getProperty(name);
        // Null or empty values return the default without going through conversion.
        if (value == null || value.isEmpty()) {
            return defaultValue;
        } else {
            return StringUtils.transStringToSafe(value, defaultValue);
        }
    }

    // 获取相对屏幕的位置
    public PointF getDefaultManualRecorderPosition() {
        String scaleXStr = getProperty("x");
        String scaleYStr = getProperty("y");
        float scaleX = StringUtils.transStringToSafe(scaleXStr, 0f);
        float scaleY = StringUtils.transStringToSafe(scaleYStr, 0f);
        // The y value is flipped: parsed x = 0.3 and y = 0.2 give the point (0.3, 0.8).
        return new PointF(scaleX, 1 - scaleY);
    }

    // 是否提示会被强制停止
    public boolean isShowForceStopRecordWarn() {
        String configValue = getProperty(showForceStopRecordWarn);
        // True only when the value converts to 1; passing 1 as the fallback makes the warning the
        // default.
        return StringUtils.transStringToSafe(configValue, 1) == 1;
    }

    public boolean getSupportMusicInGame() {
        return getProperty(KEY_SUPPORTED_MUSIC_IN_GAME, false);
    }

    // 游戏内音乐引擎Key
    public String getMusicEngineInGame() {
        return getProperty(KEY_MUSIC_ENGINE_IN_GAME);
    }

    // bgm最大个数
    public int getBGMAudioCount(int defaultValue) {
        return getProperty(KEY_BGM_AUDIO_COUNT,  defaultValue);
    }

    // 自由录屏最短时长, 类型为Int值
    // 小于等于0，表示不生效
    public int getFreeRecordMinDuration(int defaultValue) {
        int configValue = getProperty(KEY_FREE_RECORD_MIN_DURATION, defaultValue);
        // Non-positive values are rejected: a stored -5 or 0 with defaultValue 10 returns 10.
        if (configValue > 0) {
            return configValue;
        } else {
            return defaultValue;
        }
    }

    public int getHighBitRate(int defaultValue) {
        return getProperty(KEY_HIGHEST_BITRATE, defaultValue);
    }

    public int getNormalBitRate(int defaultValue) {
        return getProperty(KEY_NORMAL_BITRATE, defaultValue);
    }

    public int getLowBitRate(int defaultValue) {
        return getProperty(KEY_LOW_BITRATE, defaultValue);
    }

    // 是否支持相册
    public boolean getSupportGallery() {
        return getProperty(KEY_SUPPORTED_GALLERY, false);
    }

    // 是否支持中断
    public boolean getSupportInterrupt() {
        return getProperty(KEY_SUPPORTED_INTERRUPT, false);
    }

    // 是否开启水印
    public boolean getEnableWaterMask() {
        // Defaults to true, unlike the gallery, interrupt and in-game music flags, which default
        // to false.
        return getProperty(KEY_ENABLE_MATER_MASK, true);
    }

    // 是否开启MediaKey Profile
    public boolean getSupportMediaKeyProfile() {
        return getProperty(KEY_SUPPORTED_MEDIA_KEY_PROFILE, true);
    }
}
