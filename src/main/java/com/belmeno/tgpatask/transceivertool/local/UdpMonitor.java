/*
 * Runs a repeating UDP round-trip probe against one host and port and passes each round's
 * statistics to a callback as JSON. start checks the task parameters through checkParam, which
 * copies them into the singleton's fields, then stops any earlier worker and launches a
 * UdpDetectRtt runnable on a new thread. Each round sends mCount datagrams of contentBytes, times
 * each reply, sums up min, max, average and loss, notifies the callback, then sleeps mFreq ms. The
 * worker ends when stop or a later start clears its flag or interrupts it, and on every exit it
 * sends one final report through ReportBase.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

import static com.belmeno.tgpatask.transceivertool.constant.ErrorCode.ERROR_DATA_INIT_INVALID;
import static com.belmeno.tgpatask.transceivertool.constant.ErrorCode.ERROR_PARAM_TASK_INVALID;
import static com.belmeno.tgpatask.transceivertool.constant.ErrorCode.NO_CALLBACK;
import static com.belmeno.tgpatask.transceivertool.constant.ErrorCode.SUCCESS;

public class UdpMonitor {
    private static final String TAG = ConfigConsts.LOG_TAG + "_UdpMonitor";

    /**
     * Set by start only after the parameters pass; the worker reads this field afresh on every
     * round.
     */
    private VmpCallback mCallback;

    /**
     * mHost, mPort and mCount are filled by checkParam; the singleton keeps the last accepted
     * values across tasks, so these initializers only matter before the first start.
     */
    String mHost;//主机
    String mLocalIP;
    int mPort = 80;//端口
    int mLocalPort = 0;
    int mCount = 2;//探测次数
    /**
     * Timeout, frequency and interval keep their previous value when a task gives a missing or
     * out-of-range entry, so these initializers are only first-run defaults.
     */
    private int mTimeout = 600;//超时时间，ms
    private int mFreq = 1000;//循环频率，ms
    private int mInterval = 10;//探测报文间隔，ms
    /**
     * Payload sent unchanged in every probe of every round; checkParam builds it from the task's
     * content string.
     */
    private byte[] contentBytes;//探测文本，HEX转化为ascII
    private UdpDetectRtt mUdpRttRunable=null;
    private Thread mUdpMonitorThread=null;

    /**
     * Holder-class idiom: INSTANCE is created the first time getInstance runs, and JVM class
     * initialization makes that happen once even across threads.
     */
    public static UdpMonitor getInstance() {
        return UdpMonitorInstance.INSTANCE;
    }

    private static class UdpMonitorInstance {
        private static final UdpMonitor INSTANCE = new UdpMonitor();
    }

    private UdpMonitor() {
    }

    /**
     * Returns an ErrorCode key: parameter errors from checkParam come first, then NO_CALLBACK,
     * otherwise SUCCESS once a new worker thread has started. checkParam writes fields as it goes,
     * so a call that fails partway can still have changed mHost or mPort.
     */
    public int start(LocalTaskParam task, VmpCallback callback) {

        int checkRet = checkParam(task.param);
        if (checkRet != SUCCESS.getKey()) {
            return checkRet;
        }

        if(callback==null){
            LogUtil.e(TAG,"callback is null ");
            return NO_CALLBACK.getKey();
        }
        mCallback = callback;

        // Both the flag and the interrupt are used: an interrupt ends the worker's sleeps early,
        // while a worker blocked in receive only returns on data or after mTimeout and then sees
        // the flag. The old thread is not joined, so its final report can arrive after the new
        // worker has begun.
        if(mUdpRttRunable != null){
            mUdpRttRunable.mIsRunning=false;
        }
        if(mUdpMonitorThread != null){
            LogUtil.e(TAG,"udp monitor is running, now stop the old thread first!");
            mUdpMonitorThread.interrupt();
        }

        mUdpRttRunable=new UdpDetectRtt(task);
        mUdpMonitorThread = new Thread(mUdpRttRunable);
        mUdpMonitorThread.start();
        return SUCCESS.getKey();
    }

    /**
     * Returns 0 even when no worker exists; the worker notices the cleared flag at its next loop
     * check and still sends its final report from its finally block.
     */
    public int stop() {
        if(mUdpRttRunable!=null) {
            mUdpRttRunable.mIsRunning = false;
            mUdpRttRunable=null;
        }
        if(mUdpMonitorThread != null) {
            mUdpMonitorThread.interrupt();
            mUdpMonitorThread=null;
        }
        return 0;
    }

    /**
     * host, port, count and content must be valid or the task is rejected with
     * ERROR_PARAM_TASK_INVALID; bad freq, timeout or interval values are ignored and the old field
     * values kept. Missing count and freq are written back into the caller's map as defaults.
     */
    private int checkParam(HashMap<String, String> param) {

        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(TAG,"please init first");
            return ERROR_DATA_INIT_INVALID.getKey();
        }

        String host = null;
        if (!(param.get("host") == null) && param.get("host").length() >= 4) {
            host = param.get("host");
            mHost = host;
        } else {
            LogUtil.e(TAG,"invalid host");
            return ERROR_PARAM_TASK_INVALID.getKey();
        }

        int port = 0;
        try {
            // A missing port gives parseInt(null), which throws NumberFormatException and is
            // caught below as an invalid port.
            port = Integer.parseInt(param.get("port"));
            if (port > 65535 || port < 1) {
                LogUtil.e(TAG,"invalid port");
                return ERROR_PARAM_TASK_INVALID.getKey();
            }

            mPort = port;
        } catch (Exception e) {
            LogUtil.e(TAG,"invalid port");
            return ERROR_PARAM_TASK_INVALID.getKey();
        }


        try {
            if (!param.containsKey("count")) {
                param.put("count", "1");
            }

            // Allowed range is 1 to 200 probes per round; "0" or "201" is rejected, and "abc" is
            // caught as invalid.
            int count = Integer.parseInt(param.get("count"));
            if (count > 200 || count < 1) {
                LogUtil.e(TAG,"invalid count");
                return ERROR_PARAM_TASK_INVALID.getKey();
            }

            mCount = count;
        } catch (Exception e) {
            LogUtil.e(TAG,"invalid count");
            return ERROR_PARAM_TASK_INVALID.getKey();
        }

        try {
            if(!param.containsKey("freq")){
                param.put("freq","1000");
            }
            //探测频率,ms
            String freq = param.get("freq");
            int tempFreq = Integer.parseInt(freq);
            // Values outside 100 to 5000 ms leave mFreq unchanged, so it keeps whatever the
            // previous task set, not necessarily 1000.
            if (tempFreq > 5000 || tempFreq < 100) {
                //freq is invalid,use default value;
            } else {
                mFreq = tempFreq;
            }
        } catch (Exception e) {//freq
            LogUtil.e(TAG,"invalid freq");
            e.printStackTrace();
        }

        try {
            String timeout = param.get("timeout");
            int tempTimeout = Integer.parseInt(timeout);
            // Mapping: 3000 or more becomes 1500, below 10 becomes 1500, anything else is kept,
            // e.g. 800 stays 800 and 5000 becomes 1500; a missing value throws in parseInt and
            // leaves mTimeout as it was.
            if (tempTimeout >= 3000) {
                mTimeout = 1500;
            } else if (tempTimeout < 10) {
                //time_out < 10
                mTimeout = 1500;
            } else {
                mTimeout = tempTimeout;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            //探测包发包间隔,ms
            String interval = param.get("interval");
            int tempInterval = Integer.parseInt(interval);
            // Accepted interval is 2 to 1000 ms; 1 or 1001 keeps the previous mInterval.
            if (tempInterval > 1000 || tempInterval <= 1) {
                //interval is invalid,use default value;
            } else {
                mInterval = tempInterval;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            //udp content
            String content = param.get("content");
            // Content must be 2 to 60000 characters long; null or a single character rejects the
            // task.
            if (content == null || content.length() < 2 || content.length() > (30 * 2000)) {
                LogUtil.e(TAG,"invalid content");
                return ERROR_PARAM_TASK_INVALID.getKey();
            }

            // The prefix must be followed by at least one character, and only that remainder goes
            // to NetUtil.generateBytesFromString; any other string is sent as its bytes in the
            // platform default charset.
            if (content.startsWith("*#9527#") && content.length() > 7) {
                contentBytes = NetUtil.generateBytesFromString(content.substring(7));
            } else {
                contentBytes = content.getBytes();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return SUCCESS.getKey();
    }

    /**
     * One instance per start call; the outer class stops it through mIsRunning, and its JSON
     * objects are reused across rounds, so each round overwrites the keys written by the one
     * before.
     */
    private class UdpDetectRtt implements Runnable {
        public volatile boolean mIsRunning = true;
        private final int mRoundCount = mCount;
        private final String mRoundHost = mHost;
        private final int mRoundPort = mPort;
        JSONObject mJsonData = new JSONObject();
        JSONObject mDetailData = new JSONObject();
        JSONObject mCallbackData = new JSONObject();
        private LocalTaskParam rawData;
        /**
         * These stay SUCCESS and "ok" for every round's callback and change only when run exits
         * through an exception, feeding the final report.
         */
        int resCode = SUCCESS.getKey();
        String resMsg = "ok";
        private long mStartTime;

        public UdpDetectRtt(LocalTaskParam rawData) {
            this.rawData = rawData;
        }

        @Override
        public void run() {
            // Taken once, so the reported executeTime covers the whole monitoring session, not one
            // round.
            mStartTime=System.currentTimeMillis();
            DatagramSocket udpSocket = null;
            try {
                InetSocketAddress remoteAddr = null;
                // Replies longer than the 1024-byte buffer are cut to its size.
                DatagramPacket sendDp = new DatagramPacket(contentBytes, contentBytes.length);
                byte[] buffer = new byte[1024];
                DatagramPacket receiveDp = new DatagramPacket(buffer, buffer.length);
                udpSocket = new DatagramSocket();
                remoteAddr = new InetSocketAddress(mRoundHost, mRoundPort);
                // Each receive waits at most mTimeout ms; a timeout throws SocketTimeoutException,
                // an IOException, which ends the current round's probe loop early.
                udpSocket.setSoTimeout(mTimeout);
                while (mIsRunning && !Thread.currentThread().isInterrupted()) {
                    String local_ip = null;
                    String local_prot = null;
                    int maxRtt = 0;
                    // Slots start at zero, and a probe left unanswered when an exception ends the
                    // loop keeps 0 and is not marked received, so the summary below counts it as lost.
                    long rtts[] = new long[mRoundCount];
                    boolean received[] = new boolean[mRoundCount];

                    try {
                        if (!udpSocket.isConnected()) {
                            // Connecting fixes the peer, so send needs no address in the packet
                            // and receive takes datagrams from that peer only.
                            udpSocket.connect(remoteAddr);
                        }
                        for (int i = 0; i < mRoundCount; i++) {
                            Thread.sleep(mInterval);

                            long old_time = System.currentTimeMillis();
                            udpSocket.send(sendDp);
                            udpSocket.receive(receiveDp);
                            String rstl = new String(receiveDp.getData(), 0, receiveDp.getLength());
                            String[] split = rstl.split(":");
                            if (split.length >= 2) {
                                local_ip = split[0];
                                local_prot = split[1];
                            }
                            long rtt = System.currentTimeMillis() - old_time;
                            rtts[i] = rtt;
                            received[i] = true;
                        }
                    } catch (InterruptedException e) {
                        throw e;
                    } catch (IOException e) {
                        LogUtil.e(TAG,"send/receive IO ERROR:"+e.toString());
                    } catch (Throwable e) {
                        LogUtil.e(TAG,"send/receive ERROR:"+e.toString());
                    }

                    try{
                        StringBuilder sBuilder = new StringBuilder();
                        int rt = 0;
                        int minRtt = 0;
                        float totalTime = 0;
                        int rece_pkg = 0;
                        boolean bFirst = true;

                        // Example with mCount 4 and rtts 20, 30, lost, 40: raw_info is "20 30 0 40",
                        // rece_pkg 3, minRtt 20, maxRtt 40, totalTime 90 and avgRtt 90/3 = 30.000.
                        for (int i = 0; i < rtts.length; i++) {
                            rt = (int) rtts[i];
                            if (bFirst) {
                                sBuilder.append(rt);
                                bFirst = false;
                            } else {
                                sBuilder.append(" ");
                                sBuilder.append(rt);
                            }

                            if (received[i]) {
                                rece_pkg++;
                            }
                            // A lost probe is no round trip, so it never sets the minimum.
                            if (received[i] && (minRtt > rt || rece_pkg == 1)) {
                                minRtt = rt;
                            }
                            if (maxRtt < rt) {
                                maxRtt = rt;
                            }
                            totalTime += (float) rt;
                        }
                        float avgRtt = 0;
                        if (rece_pkg != 0) {
                            avgRtt = totalTime / rece_pkg;
                        }
                        // Integer percent: 4 sent and 3 received gives (4-3)*100/4 = 25.
                        int pkg_loss_rate = mRoundCount != 0 ? (mRoundCount - rece_pkg) * 100 / mRoundCount : 0;

                        // Each round nests its data under localTaskApi together with code, msg,
                        // param, cmd and type; with no callback set the round is summed up but not
                        // sent.
                        if(mCallback!=null) {
                            mCallbackData.put("ip", mRoundHost);
                            mCallbackData.put("raw_info", sBuilder.toString());
                            mCallbackData.put("local_ip", local_ip);
                            mCallbackData.put("local_port", local_prot);
                            mCallbackData.put("min_rtt", String.valueOf(minRtt));
                            mCallbackData.put("max_rtt", String.valueOf(maxRtt));
                            mCallbackData.put("avg_rtt", String.format(Locale.ENGLISH, "%.3f", avgRtt));
                            mCallbackData.put("pkg_loss_rate", String.valueOf(pkg_loss_rate));
                            mCallbackData.put("send_pkg", String.valueOf(mRoundCount));
                            mCallbackData.put("rece_pkg", String.valueOf(rece_pkg));
                            mDetailData.put("code", resCode);
                            mDetailData.put("msg", resMsg);
                            mDetailData.put("data", mCallbackData);
                            mDetailData.put("param", LocalTaskParam.generateJsonStr(rawData));
                            mDetailData.put("cmd", rawData.cmd);
                            mDetailData.put("type", rawData.type);
                            mJsonData.put("localTaskApi", mDetailData);
                            mCallback.notifySystemInfo(mJsonData.toString());
                        }

                    }catch (Exception e){
                        LogUtil.e(TAG,"callback data parse ERROR:"+e.toString());
                    }
                    // An interrupt during this pause leaves the loop through the
                    // InterruptedException handler below.
                    Thread.sleep(mFreq);
                }
            } catch (InterruptedException e) {
                // An interrupt counts as a normal stop, so the final report carries SUCCESS with
                // this message.
                resCode = SUCCESS.getKey();
                resMsg = "Game stop udp detect, interrupt the monitor!";
                LogUtil.e(TAG, String.format("Exception:%s , %s",e.toString(),resMsg));
            } catch (Throwable e) {
                // Reached for failures outside the per-round try, such as creating the socket.
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                resMsg = e.toString();
                LogUtil.e(TAG, String.format("Exception:%s", e.toString()));
            }finally {
                // Runs on every exit path before the socket closes, including a plain end after
                // mIsRunning is cleared, where code and msg are still SUCCESS and "ok".
                reportData2Cloud();
                if (udpSocket != null) {
                    try {
                        udpSocket.close();
                    } catch (Throwable e) {
                        // ignore close failure
                    }
                }
            }
        }

        /**
         * Sends one summary per session through ReportBase under "localTaskApi"; type is fixed to
         * localMonitor, invokeCode is empty, executeCode is resCode and executeTime is ms since
         * run began. Failures are only logged.
         */
        private void reportData2Cloud() {
            try{
                JSONObject jsonData = new JSONObject();
                JSONObject fullData = new JSONObject();
                fullData.put("code", resCode);
                fullData.put("msg", resMsg);
                jsonData.put("localTaskApi", fullData);
                long executeTime = System.currentTimeMillis() - mStartTime;

                HashMap<String, String> map = new HashMap<>();
                map.put("type", "localMonitor");
                map.put("cmd", rawData.cmd);
                map.put("name", rawData.name);
                String jsonStrParam = LocalTaskParam.generateJsonStr(rawData);
                map.put("param", jsonStrParam);
                map.put("invokeCode","");
                map.put("executeCode", String.valueOf(resCode));
                map.put("executeTime", String.valueOf(executeTime));
                ReportBase.report("localTaskApi",map);

            }catch (Exception e){
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", e.toString()));
                e.printStackTrace();
            }
        }
    }
}
