/*
 * Holds messages bound for Unity while a static signal says to buffer them, then forwards the
 * backlog to Unity's SRMessageReceiver.onRecordResult once the signal switches to dequeue. Callers
 * set the signal with setCurSignal and pass each outgoing message to dealMsgWithSignal; a true
 * result means the message was queued and must not be sent now. The queue, the project list and
 * the signal are all static, so every caller in the process shares them.
 */
package com.rallaria.pandora.srp;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class UnitySendMessageFilter {

    private static LinkedBlockingQueue<String> mMsgQueue;
    private static final String UNITY_MESSAGE_RECEIVER = "SRMessageReceiver";
    private static final String UNITY_MESSAGE_RECEIVER_METHOD = "onRecordResult";
    // 需要拦截消息的项目名称
    private static ArrayList<String> mWrongProjectList;
    // 开关，SIG_NONE(无错误类型，0), SIG_ENQUEUE(入队,1), SIG_DEQUEUE(出队,2)
    private static int mCurSig;

    static {
        mWrongProjectList = new ArrayList<>();
        mMsgQueue = new LinkedBlockingQueue<>();
        mWrongProjectList.add("codm");
    }

    public static final int SIG_NONE = 0;
    public static final int SIG_ENQUEUE = 1;
    public static final int SIG_DEQUEUE = 2;

    /**
     * Looks up UnityPlayer.UnitySendMessage by reflection and invokes it as a static method; any
     * failure, including Unity classes being absent, is only logged and that message is lost.
     */
    private static void SendMessage(String message) {
        try {
            LogUtil.d("PSR ", "Dequeue >>>" + message);
            Class.forName("com.unity3d.player.UnityPlayer").getMethod("UnitySendMessage", String.class, String.class, String.class)
                    .invoke(null, UNITY_MESSAGE_RECEIVER, UNITY_MESSAGE_RECEIVER_METHOD, message);
        } catch (Exception e) {
            LogUtil.e("PSR UnitySendMessageFilter", e.getMessage());
        }
    }

    public static void setCurSignal(int sign) {
        mCurSig = sign;
    }

    // 用来监测是否需要缓存Enqueue和Dequeue的信号处理函数
    public static boolean dealMsgWithSignal(String message) throws InterruptedException {
        // Interception needs both a signal other than SIG_NONE and BuildConfig.CUR_RES appearing
        // in mWrongProjectList; otherwise false tells the caller to send the message itself.
        if (mCurSig == SIG_NONE || !mWrongProjectList.contains(BuildConfig.CUR_RES)) {       // 同时满足才拦截
            return false;
        }
        switch (mCurSig) {
            // LinkedBlockingQueue created without a capacity is effectively unbounded, so put does
            // not wait for space here.
            case SIG_ENQUEUE:
                // 入队
                mMsgQueue.put(message);
                LogUtil.d("PSR", "Enqueue <<< " + message);
                return true;
            // Drains the backlog in FIFO order and still returns false, so the message passed in
            // is not held and stays with the caller after the backlog has gone out.
            case SIG_DEQUEUE:
                // 出队，把缓存的消息全部发出
                while (!mMsgQueue.isEmpty()) {
                    SendMessage(mMsgQueue.poll());
                }
                break;
            default:
                break;
        }
        return false;
    }
}
