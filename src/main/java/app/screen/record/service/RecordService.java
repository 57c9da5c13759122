/*
 * Abstract base for a screen-recording Android service. It owns the foreground notification, the
 * binder and the wiring from encoder events to status reports, and concrete subclasses supply the
 * actual start, pause, resume, stop and capture logic. The system calls onCreate, which reads the
 * duration limit and usually promotes the service to the foreground. It then calls onStartCommand,
 * which hands intents carrying the result-code extra to handleResultIntent, and so to startRecord. Encoder code reports
 * back through encoderCallback, whose methods post numeric statuses on EventBus2 and forward them
 * to the shared static recordListener.
 */
package app.screen.record.service;

import app.capture.encoder.EncoderBase;
import app.capture.encoder.MediaMuxerWrapper;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.util.log.LogUtil;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import app.event.Event;
import app.event.EventBus2;
import app.event.EventRequest;
import app.util.TaskRunner;

import java.util.Timer;

@SuppressLint("NewApi")
public abstract class RecordService extends Service {
    private static final String RECORD_TAG = "PSR RecordService";

    /**
     * Static, so the sink, flags and listener outlive any single service instance and are visible
     * to code that never binds to the service.
     */
    public static MediaMuxerWrapper recordSink;
    public static boolean recording;
    public static int recordState;

    /**
     * Shared monitor for the static recording state; this class itself never synchronizes on it.
     */
    public static final Object stateLock = new Object();
    public static OnRecordListener recordListener;

    /**
     * Returned from onBind; a bound client reaches the service through getService.
     */
    public LocalBinder binder = new LocalBinder();
    /**
     * Read from FeatureFlags in both the Context constructor and onCreate, so it holds the flag
     * value whichever way the instance was made.
     */
    public int durationLimit;

    public Timer timer = null;
    public int sessionId = -1;

    public EncoderBase encoder;

    public void handleResultIntent(Intent intent) {
        startRecord(intent);
    }

    /**
     * Starts recording with the extras that ScreenRecorder put on the permission Intent.
     */
    public abstract void startRecord(Intent intent);

    public abstract void pauseRecord();

    public abstract void resumeRecord();

    public void releaseRecord() {
    }

    public abstract void stopRecord();

    public class LocalBinder extends Binder {
        public RecordService getService() {
            return RecordService.this;
        }
    }

    /** Per-render hooks of the texture and surface services; screen capture needs none. */
    public void onPostRender() {
    }

    public void clearAllOnPostRender() {
    }

    public void setCaptureTexture(long handle, int width, int height) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public RecordService(){
    }

    public RecordService(Context context) {
        LogUtil.v(RECORD_TAG, "RecordService start");
        durationLimit = DefaultSettings.getInstance().getFreeRecordMinDuration(2000);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //set RecordService variables
        LogUtil.v(RECORD_TAG, "RecordService start");
        durationLimit = DefaultSettings.getInstance().getFreeRecordMinDuration(2000);
        // The foreground notification is skipped only when the app's target SDK is above 28 and
        // the device also runs API 34 or later; every other combination goes on to
        // startForeground.
        if (TaskRunner.getTargetSdkVersion() > 28 && Build.VERSION.SDK_INT >= 34) {
            return;
        }
        startForegroundNotification();
    }

    /**
     * Builds a notification from resources looked up by name and enters the foreground state with
     * it. A name with no matching resource yields id 0, so each optional part is added only for
     * ids above zero.
     */
    public void startForegroundNotification() {
        Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext());
        Intent notificationIntent = new Intent(this, RecordService.class);

        Resources resources = getResources();
        int smallIconId = resources.getIdentifier("psr_notification_small_icon", "drawable", getPackageName());
        int largeIconId = resources.getIdentifier("psr_notification_large_icon", "drawable", getPackageName());
        int contentStringId = resources.getIdentifier("psr_notification_content", "string", getPackageName());
        PendingIntent intent = null;
        // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is passed
        // there and no flags on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        }else {
            intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        }
        notificationBuilder.setContentIntent(intent)
            .setWhen(System.currentTimeMillis());
        if (smallIconId > 0) {
            // 设置通知小ICON
            notificationBuilder.setSmallIcon(smallIconId);
        }
        // 设置通知大ICON
        if (largeIconId > 0) {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), largeIconId));
        }
        // 设置通知内容
        if (contentStringId > 0) {
            notificationBuilder.setContentText(resources.getString(contentStringId));
        }

        String CHANNEL_ID = "notification_id";
        // From API 26 a notification must name a channel, and this id must match the channel
        // created just below.
        if (Build.VERSION.SDK_INT >= 26) {
            notificationBuilder.setChannelId(CHANNEL_ID);
        }

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
            String name = "notification_name";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channel = compat.NotificationChannels.createChannel(CHANNEL_ID, name, importance);
            }

            notificationManager.createNotificationChannel(channel);
        }

        // DEFAULT_SOUND is applied to the built notification rather than through the builder.
        Notification notify = notificationBuilder.build();
        notify.defaults = Notification.DEFAULT_SOUND;
        startForeground(110, notify);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only intents carrying the result-code extra reach handleResultIntent; other start
        // commands are accepted without action.
        if (intent.hasExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_RESULT_CODE")) {
            handleResultIntent(intent);
        }
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY keeps the system from recreating the service after it is killed unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent){
        return super.onUnbind(intent);
    }

    public void logEncoderParams(int videoBitRate, int videoWidth, int videoHeight, String videoFilePath) {
        LogUtil.i(RECORD_TAG, "bitRate:" + videoBitRate + ",videoWidth:" + videoWidth + ",videoHeight:" + videoHeight + ",videoFilePath : " + videoFilePath);
    }

    public void startCapture(long captureSurfaceTexture, int width, int height) {
    }

    /**
     * Maps encoder events to numeric statuses: 1002 on success, 1003 for any surface or display
     * setup failure, 1004 for an audio failure and 1001 for a stop failure. Every event is posted
     * on EventBus2, and most are also forwarded to recordListener when one is set.
     */
    public final EncoderBase.EncoderListener encoderCallback = new EncoderBase.EncoderListener() {
        @Override
        public void onStartSuccess() {
            LogUtil.i(RECORD_TAG, "StartSuccess");
            postRecordStatus(RecordService.this, 1002, new Object[0]);
            if (recordListener != null) {
                // Builds a one-field JSON body by hand; for example, a clock reading of 123456 ms
                // gives {"rts":123456}.
                String info = "{" + "\"rts\":" + System.currentTimeMillis() + "}";
                recordListener.onRecordResult(1, 1002, info);
            }
        }

        /**
         * 编码开启数据通道失败
         */
        public void onAudioRecordFail() {
            LogUtil.i(RECORD_TAG, "onAudioRecordFail");
            // Only the bus hears about this failure: recording is not stopped and recordListener
            // is not told.
            postRecordStatus(RecordService.this, 1004, new Object[0]);
        }

        @Override
        public void onSurfaceSetupFail(){
            LogUtil.i(RECORD_TAG, "onCreateWindowSurfaceFail");
            postRecordStatus(RecordService.this,1003, new Object[0]);

            // Recording is stopped before recordListener is told, in the same order in every
            // setup-failure callback below.
            RecordService.this.stopRecord();
            if (recordListener != null) {
                recordListener.onRecordResult(1, 1003, "");
            }
        }

        @Override
        public void onWindowSurfaceFail(){
            LogUtil.i(RECORD_TAG, "onCreateWindowSurfaceFail");
            postRecordStatus(RecordService.this,1003, new Object[0]);

            RecordService.this.stopRecord();
            if (recordListener != null) {
                recordListener.onRecordResult(1, 1003, "");
            }
        }

        @Override
        public void onCreateVirtualDisplayFail() {
            LogUtil.i(RECORD_TAG, "onCreateVirtualDisplayFail");
            postRecordStatus(RecordService.this,1003, new Object[0]);

            RecordService.this.stopRecord();
            if (recordListener != null) {
                recordListener.onRecordResult(1, 1003, "");
            }
        }

        // Vulkan 渲染初始化失败
        @Override
        public void onCreateVulkanDisplayFail() {
            LogUtil.i(RECORD_TAG, "RenderTexture not set correct,check setCaptureTexture");
            postRecordStatus(RecordService.this, 1003, new Object[0]);

            RecordService.this.stopRecord();
            if (recordListener != null) {
                // Unlike the other setup failures, this one passes a reason string to the listener
                // instead of an empty one.
                recordListener.onRecordResult(1, 1003, "CreateVulkanDisplayFail");
            }
        }

        public void onStopFail(EncoderBase encoder) {
            postRecordStatus(RecordService.this, 1001, new Object[0]);
            LogUtil.i(RECORD_TAG, "onStopFail:encoder=" + encoder);
            if (recordListener != null) {
                // Reported with event type 2 and code -911 rather than the type 1 used by the
                // start-side events.
                recordListener.onRecordResult(2, -911, "onStopFail");
            }
        }
    };

    public final MediaMuxerWrapper.MuxerListener renderCallback = new RecordServiceCallback(this);

    /** The muxer's listener: the service whose session the finished file belongs to. */
    public static class RecordServiceCallback implements MediaMuxerWrapper.MuxerListener {
        public final RecordService service;

        public RecordServiceCallback(RecordService service) {
            this.service = service;
        }
    }

    /**
     * Posts the status under the "RecordStatus" request name at normal priority, with args passed
     * through as the event payload.
     */
    public static void postRecordStatus(RecordService recordService, int status, Object[] args) {
        EventBus2.post(new EventRequest("RecordStatus", null), status, Event.Priority.NORMAL, args);
    }
}
