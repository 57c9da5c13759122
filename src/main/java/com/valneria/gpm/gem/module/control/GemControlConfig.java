/*
 * Builds the monitoring configuration from a remote strategy template, falling back to a copy
 * saved on the device. load starts from the field defaults. When the template reports errno 0, its
 * values are copied in and written to shared preferences; otherwise the last saved copy is read
 * back. saveToPreferences and readLocalControl use the same key names, so renaming a key in one
 * requires renaming it in the other. isCache records the source of the values: -1 for defaults
 * only, 0 for remote, 1 for the saved copy.
 */
package com.valneria.gpm.gem.module.control;

import android.content.Context;
import android.content.SharedPreferences;

import com.valneria.gpm.util.Logger;
import com.valneria.gpm.template.CCStrategyTemplate;

public class GemControlConfig {
    /**
     * policy error code, 0 when the policy values are valid
     */
    int errno = 1;

    /**
     * 错误信息
     */
    String errmsg = "useDefaultValue";

    /**
     * 策略ip
     */
    String sip = "";

    /**
     * 策略端口
     */
    int sport = 17000;

    /**
     * 1：上报 fps 信息，默认开启
     */
    int fps = 1;

    /**
     * 上报网络信息间隔时长，默认关闭
     */
    int ping = 0;

    /**
     * 1：上报 cpu 信息，默认开启
     */
    int cpu = 1;

    /**
     * 1：上报 mem 信息，默认开启
     */
    int mem = 1;

    /**
     * 1：上报电池温度 默认开启
     */
    int battery = 1;

    /**
     * 1：上报网速 默认开启
     */
    int netflow = 1;

    /**
     * 默认 2000 单位毫秒
     */
    int frequency = 2000;

    /**
     * 配置某段时间内系统卡顿次数上报频率 单位：秒，默认 20
     */
    public int fcntx0 = 20;

    /**
     * 配置某段时间内系统卡顿次数上报频率 单位：毫秒，默认 200
     */
    int pcntx00 = 200;

    /**
     * 轻卡顿1设置，帧率小于lfps1为轻卡顿， 默认 5
     */
    public int lfps1 = 5;

    /**
     * 轻卡顿2设置，帧率小于lfps2为轻卡顿， 默认 8
     */
    public int lfps2 = 8;

    /**
     * 轻卡顿3设置，帧率小于lfps3为轻卡顿， 默认 15
     */
    public int lfps3 = 15;

    /**
     * wifi上报
     */
    int wifi = 1;

    /**
     * 帧率获取频率
     */
    int fpsCycle = 5000;

    /**
     * CPU获取频率
     */
    int cpuCycle = 5000;

    /**
     * 信号获取频率
     */
    int signalCycle = 5000;

    /**
     * 网速平均参与数据列表
     */
    String speedList = "useDefaultValue";

    /**
     * 超时时间长度
     */
    int timeout = 30000;

    /**
     * 远程控制配置是否来自于缓存
     */
    int isCache = -1;

    private GemControlConfig() {
    }

    public static GemControlConfig load(Context context,
                                        CCStrategyTemplate template) {
        GemControlConfig config = new GemControlConfig();
        // Without a template nothing remote or saved is read, so the defaults, including errno 1
        // and isCache -1, are returned after clamping.
        if (template == null) {
            Logger.error("GEM strtegy is null");
            clampMinimums(config);
            return config;
        }

        // A valid remote policy replaces the saved copy, and a rejected one falls back to the copy
        // saved last. With a null context the preferences are null, so nothing is saved or read
        // and the remote error code stays.
        if (readRemoteControl(config, template)) {
            SharedPreferences pref = getControlPreferences(context);
            // Values are saved before clamping, so the stored copy keeps the raw remote numbers
            // and the floor is applied again on each load.
            saveToPreferences(config, pref);
        } else {
            SharedPreferences pref = getControlPreferences(context);
            // The result is ignored. When the saved errno is not 0, only errno and errmsg change
            // and every other field keeps its default.
            readLocalControl(config, pref);
        }

        // Every path through load ends here, so the returned config has frequency, fpsCycle and
        // cpuCycle of at least 1000.
        clampMinimums(config);

        return config;
    }

    /**
     * Raises the three sampling periods to at least 1000: a remote frequency of 500 becomes 1000,
     * while 2000 stays 2000. No other field is range-checked.
     */
    private static void clampMinimums(GemControlConfig config) {
        if (config == null){
            return;
        }

        config.frequency = Math.max(config.frequency, 1000);
        config.fpsCycle = Math.max(config.fpsCycle, 1000);
        config.cpuCycle = Math.max(config.cpuCycle, 1000);
    }

    private static boolean readRemoteControl(GemControlConfig config,
                                             CCStrategyTemplate template) {
        if ((config == null) || (template == null)) {

            Logger.info("GEM REMOTE CONTROL ERROR CODE: -400");
            return false;
        }
        // errno and errmsg are copied even when the policy is rejected, so a failed remote read
        // leaves its code in place unless a saved copy overwrites it.
        config.errno = template.getInt("errno", 1);
        Logger.info("GEM REMOTE CONTROL ERROR CODE: " + config.errno);
        config.errmsg = template.getString("errmsg", "useDefaultValue",
                "useDefaultValue");
        // Any nonzero code counts as a rejection, including the default 1 when the key is missing.
        if (config.errno != 0) {
            return false;
        }
        // The cycle settings use underscored template keys (fps_cycle, cpu_cycle, signal_cycle),
        // and the speed list uses "speedlist" in lower case.
        config.isCache = 0;
        config.ping = template.getInt("ping", 0);
        config.frequency = template.getInt("frequency", 2000);
        config.pcntx00 = template.getInt("pcntx00", 200);
        config.sip = template.getString("sip", "", "");
        config.sport = template.getInt("sport", 17000);
        config.fps = template.getInt("fps", 1);
        config.fpsCycle = template.getInt("fps_cycle", 5000);
        config.lfps1 = template.getInt("lfps1", 5);
        config.lfps2 = template.getInt("lfps2", 8);
        config.lfps3 = template.getInt("lfps3", 15);

        config.cpu = template.getInt("cpu", 1);
        config.mem = template.getInt("mem", 1);
        config.cpuCycle = template.getInt("cpu_cycle", 5000);

        config.wifi = template.getInt("wifi", 1);
        config.signalCycle = template.getInt("signal_cycle", 5000);

        config.battery = template.getInt("battery", 1);
        config.netflow = template.getInt("netflow", 1);
        config.fcntx0 = template.getInt("fcntx0", 20);
        config.speedList = template.getString("speedlist","useDefaultValue","useDefaultValue");

        return true;
    }

    /**
     * Both the save path and the read path use this private "tri_gem_control_sp" store. Without a
     * context it returns null and both callers skip their work.
     */
    private static SharedPreferences getControlPreferences(Context context) {
        if (context != null) {
            return context.getSharedPreferences("tri_gem_control_sp",
                    Context.MODE_PRIVATE);
        }

        Logger.error("getGemControlSharedPreferences error for context is null");
        return null;
    }

    /**
     * errno stored here is always 0, because load saves only after a successful remote read.
     * isCache is not stored, since the read path sets it itself.
     */
    private static void saveToPreferences(GemControlConfig config,
                                          SharedPreferences pref) {
        if ((config == null) || (pref == null)) {
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("errno", config.errno);
        editor.putString("errmsg", config.errmsg);

        editor.putInt("ping", config.ping);
        editor.putInt("frequency", config.frequency);
        editor.putInt("pcntx00", config.pcntx00);

        editor.putString("sip", config.sip);
        editor.putInt("sport", config.sport);
        editor.putInt("fps", config.fps);
        editor.putInt("fps_cycle", config.fpsCycle);
        editor.putInt("lfps1", config.lfps1);
        editor.putInt("lfps2", config.lfps2);
        editor.putInt("lfps3", config.lfps3);

        editor.putInt("cpu", config.cpu);
        editor.putInt("mem", config.mem);
        editor.putInt("cpu_cycle", config.cpuCycle);

        editor.putInt("wifi", config.wifi);
        editor.putInt("signal_cycle", config.signalCycle);

        editor.putInt("battery", config.battery);
        editor.putInt("netflow", config.netflow);
        editor.putInt("fcntx0", config.fcntx0);
        editor.putString("speedlist",config.speedList);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // load does not wait on storage.
        editor.apply();
    }

    /**
     * Mirrors readRemoteControl against the saved store. A store that was never written yields
     * errno 1, which rejects it and keeps the defaults.
     */
    private static boolean readLocalControl(GemControlConfig config,
                                            SharedPreferences pref) {
        if ((config == null) || (pref == null)) {
            return false;
        }
        config.errno = pref.getInt("errno", 1);
        Logger.info("GEM LOCAL CONTROL ERROR CODE: " + config.errno);
        config.errmsg = pref.getString("errmsg", "useDefaultValue");
        if (config.errno != 0) {
            return false;
        }
        config.isCache = 1;
        config.ping = pref.getInt("ping", 0);
        config.frequency = pref.getInt("frequency", 2000);
        config.pcntx00 = pref.getInt("pcntx00", 200);

        config.sip = pref.getString("sip", "");
        config.sport = pref.getInt("sport", 17000);
        config.fps = pref.getInt("fps", 1);
        config.fpsCycle = pref.getInt("fps_cycle", 5000);
        config.lfps1 = pref.getInt("lfps1", 5);
        config.lfps2 = pref.getInt("lfps2", 8);
        config.lfps3 = pref.getInt("lfps3", 15);

        config.cpu = pref.getInt("cpu", 1);
        config.mem = pref.getInt("mem", 1);
        config.cpuCycle = pref.getInt("cpu_cycle", 5000);

        config.wifi = pref.getInt("wifi", 1);
        config.signalCycle = pref.getInt("signal_cycle", 5000);

        config.battery = pref.getInt("battery", 1);
        config.netflow = pref.getInt("netflow", 1);
        config.fcntx0 = pref.getInt("fcntx0", 20);
        config.speedList = pref.getString("speedlist","useDefaultValue");

        return true;
    }

    @Override
    public String toString() {
        return "{errno=" + errno + ", errmsg=" + errmsg + ", sip=" + sip
                + ", sport=" + sport + ", fps=" + fps + ", ping=" + ping
                + ", cpu=" + cpu + ", mem=" + mem + ", battery=" + battery
                + ", netflow=" + netflow + ", frequency=" + frequency
                + ", fcntx0=" + fcntx0 + ", pcntx00=" + pcntx00 + ", lfps1="
                + lfps1 + ", lfps2=" + lfps2 + ", lfps3=" + lfps3 + ", wifi="
                + wifi + ", fps_cycle=" + fpsCycle + ", cpu_cycle=" + cpuCycle
                + ", signal_cycle=" + signalCycle + ", speedlist=" + speedList + ", isCache=" + isCache
                + "}";
    }
}
