/*
 * Base class for a full-screen overlay panel. It is shown either as a view added through a
 * WindowManager, preferring the one of TaskRunner.activity, or, when useMiToast is set, as
 * the view of a SystemToast. The subclass hooks onCreate2, onStart2, onStop2 and onDestroy2 are
 * only reached through createTask, startTask, stopTask and destroyTask, and each task throws if
 * its hook left superCalled false. showTask, dismissTask, removeView and HideTask move the panel
 * through the created, shown, attached and destroyed flags, and runOnMainThread keeps all of them
 * on the main looper. PanelContainer hosts the content and routes key and touch events back here.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.rallaria.pandora.srp.util.log.LogUtil;

import app.util.TaskRunner;
import app.util.AppContext;

import java.lang.reflect.Field;

public abstract class FloatPanel implements KeyEvent.Callback, PanelContainer.FloatPanelHost {

    private final static String TAG = "PSR FloatPanel";

    /**
     * Root view handed to the WindowManager or to the toast; init sets its back-reference so that
     * key and touch events reach this panel.
     */
    public PanelContainer container;

    public DisplayMetrics displayMetrics;

    // screenWidth和screenHeight仅表示屏幕的宽高（它们的值会因旋转而互换）
    public int screenWidth;

    public int screenHeight;

    /**
     * Taken from the Activity when it has one, otherwise from the system WINDOW_SERVICE; every
     * addView, updateViewLayout and removeViewImmediate call goes through it.
     */
    public WindowManager windowManager;

    /**
     * True when the Activity's WindowManager was obtained. It then also selects the window type,
     * flags and system UI visibility in initFloatViewContainer, and it rules out the toast path.
     */
    public boolean inActivityWindow;

    public Context context;

    /**
     * Bound to the main looper, so runnables posted from any thread run on the UI thread.
     */
    public Handler handler;

    public boolean useMiToast = false;

    /**
     * Cleared by each lifecycle task before its hook runs and tested right after it, so a hook
     * implementation must leave it true.
     */
    public volatile boolean superCalled;

    /**
     * True only while container is added to windowManager: it is set after a successful addView
     * and cleared by removeView.
     */
    public boolean attached;

    public boolean created;

    public boolean shown;

    /**
     * Once set, removeView and the toast dismiss path do nothing more, and in window mode showTask
     * returns before adding the view.
     */
    public boolean destroyed;

    private boolean destroyTaskRun;

    /**
     * Read by PanelContainer on a touch-down outside the first child, to decide whether to run
     * dismissTask.
     */
    public volatile boolean dismissOnTouchOutside;

    /**
     * Window parameters for the WindowManager path. initFloatViewContainer fills them, the focus
     * and drag code edit them in place, and updateViewLayout pushes them to the window.
     */
    public final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

    public SystemToast toastHelper;

    /**
     * Written by HideTask when it hides without animation and reset to -1 by FocusRestoreTask;
     * showTask schedules a focus restore only when it is 1.
     */
    public int focusState = -1; // 0: 不可focus,  1: 可focus

    // ----------------------------------------------------------------
    //      构造函数
    // ----------------------------------------------------------------
    public FloatPanel(Context context) {
        // All setup happens in init, and subclass constructor bodies run after it, so they can
        // adjust the layoutParams already filled there.
        init(context);
    }

    /**
     * The order matters. The WindowManager must be chosen before the display metrics are read, the
     * screen size needs those metrics, and useMiToast must be settled before deciding which
     * container setup runs.
     */
    public final void init(Context context) {
        this.context = context;

        handler = new Handler(Looper.getMainLooper());

        container = new PanelContainer(context);
        container.panel = this;

        // 先尝试采用Activity的window
        windowManager = TaskRunner.activity == null ? null : TaskRunner.activity.getWindowManager();
        // A null manager from the Activity falls back to the system service and leaves
        // inActivityWindow false.
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        } else {
            inActivityWindow = true;
        }

        displayMetrics = new DisplayMetrics();
        // Real metrics include the system bar areas. They are read once here, and later
        // orientation changes only swap these numbers in updateScreenSize.
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);

        updateScreenSize(null);

        // 不使用Activity的window时，决定是否以小米Toast的方式显示图标
        if (!inActivityWindow) {
            useMiToast = AppContext.shouldUseMiToast(context);
        }

        if (useMiToast) {
            initMiExToast();
        } else {
            initFloatViewContainer();
        }
    }

    // ----------------------------------------------------------------
    //      初始化容器
    // ----------------------------------------------------------------
    private void initMiExToast() {
        LogUtil.i(TAG, "initMiExToast");
        // In this mode the toast's own params position the panel instead of layoutParams;
        // getLayoutParams switches on useMiToast for that.
        toastHelper = new SystemToast(context);
        // 显示时间为0， 永远会被显示
        toastHelper.duration = 0;
    }

    private void initFloatViewContainer() {
        LogUtil.i(TAG, "initFloatViewContainer is called!");

        // Origin at the top-left corner with LEFT|TOP gravity, so x and y are absolute screen
        // offsets, as the drag and position code expects.
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        layoutParams.type = inActivityWindow ? WindowManager.LayoutParams.TYPE_APPLICATION : WindowManager.LayoutParams.TYPE_TOAST;

        int systemUiVisibility;
        if (inActivityWindow) {
            Activity activity = TaskRunner.activity;
            ViewGroup windowContentView = (ViewGroup) activity.getWindow().getDecorView();
            systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
            LogUtil.i("PSR FloatPanelUtil", "systemUiVisibility:" + systemUiVisibility);
            // The value read from the decor view is passed through
            // AppContext.resolveSystemUiVisibility. When that returns -1, an immersive-sticky set
            // that hides both bars is used instead.
            systemUiVisibility = AppContext.resolveSystemUiVisibility(
                    windowContentView, systemUiVisibility);

            LogUtil.i(TAG, "systemUiVisibility:" + systemUiVisibility);

            if (systemUiVisibility == -1) {
                systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                LogUtil.i(TAG, "systemUiVisibility original:" + systemUiVisibility);
            }
            layoutParams.systemUiVisibility = systemUiVisibility;
        }

        // This is an assignment, not an OR, so any earlier flag is dropped. Focus flags such as
        // FLAG_NOT_FOCUSABLE must therefore be applied after init, as MovableClickFloatPanel's
        // constructor does.
        layoutParams.flags = (inActivityWindow ? WindowManager.LayoutParams.FLAG_FULLSCREEN
                : WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        // 软件盘弹出的时候，window resize
        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;

        // The window covers the whole screen, and PanelContainer treats touches outside its first
        // child as outside touches.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
    }

    /**
     * Derives screenWidth and screenHeight from the metrics captured in init and the orientation,
     * without reading the display again. Example: metrics of 1080x2340 give width 2340 and height
     * 1080 in landscape, and 1080 and 2340 in portrait; an undefined orientation keeps the values
     * as reported. With a null config and no current Activity, the fields are left unchanged.
     */
    public void updateScreenSize(Configuration newConfig) {
        if (newConfig == null) {
            Context context = TaskRunner.activity;
            if (context == null) {
                LogUtil.e(TAG, "please invoke ScreenRecordAssistant#initScreenRecord first");
                return;
            }
            newConfig = context.getResources().getConfiguration();
        }

        switch (newConfig.orientation) {
        case Configuration.ORIENTATION_LANDSCAPE: {
            screenWidth = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
            screenHeight = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
            return;
        }
        case Configuration.ORIENTATION_PORTRAIT: {
            screenWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
            screenHeight = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
            return;
        }
        default: {
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;
        }
        }
    }

    // ----------------------------------------------------------------
    //      onCreate()
    // ----------------------------------------------------------------
    public abstract void onCreate2();

    /** Called by onCreate2 once the layout is inflated; subclasses bind their views here. */
    public void initViews() {
    }

    /**
     * Runs onCreate2 at most once. created is set only after the check passes, so a hook that
     * throws or does not set superCalled leaves created false, and a later show calls the hook
     * again.
     */
    public Runnable createTask = new Runnable() {
        @Override
        public void run() {
            if (!created) {
                superCalled = false;
                onCreate2();
                checkSuperCalled("onCreate()");
                created = true;
            }
        }
    };

    // ----------------------------------------------------------------
    //      onStart()
    // ----------------------------------------------------------------
    public abstract void onStart2();

    /**
     * Unlike createTask it has no guard, so every show of a panel that is not currently shown runs
     * onStart2 again, including after HideTask.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            superCalled = false;
            onStart2();
            checkSuperCalled("onStart()");
        }
    };

    // ----------------------------------------------------------------
    //      onStop()
    // ----------------------------------------------------------------
    public abstract void onStop2();

    /**
     * Run by HideTask when a visible container is hidden; dismissal goes through destroyTask
     * instead.
     */
    public Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            superCalled = false;
            onStop2();
            checkSuperCalled("onStop()");
        }
    };

    // ----------------------------------------------------------------
    //      onDestroy()
    // ----------------------------------------------------------------
    public void onDestroy2() {
        this.superCalled = true;
    }

    /**
     * removeView runs this even when removing the view failed; the toast dismiss path runs it
     * once.
     */
    public Runnable destroyTask = new Runnable() {
        @Override
        public void run() {
            superCalled = false;
            onDestroy2();
            checkSuperCalled("onDestroy()");
        }
    };

    /**
     * The RuntimeException names the concrete class and the hook. It propagates out of the task
     * and out of any caller that ran the task synchronously.
     */
    private void checkSuperCalled(String method) {
        if (!superCalled) {
            throw new RuntimeException("FloatPanel " + this.getClass().getName()
                    + " did not call through to super." + method);
        }
    }

    // ----------------------------------------------------------------
    //      show()
    // ----------------------------------------------------------------
    public Runnable showTask = new Runnable() {
        @Override
        public void run() {
            // Toast path: a panel that is already shown is only made visible again. Otherwise the
            // lifecycle runs, the container becomes the toast view, and the toast is shown through
            // the reflected TN members.
            if (useMiToast) {
                if (container == null) {
                    return;
                }

                if (shown) {
                    container.setVisibility(View.VISIBLE);
                    return;
                }

                if (!created) {
                    // On the main thread runOnMainThread runs these tasks at once, so onCreate2
                    // and onStart2 finish before the view is attached. From another thread they
                    // are only queued and run after this point.
                    runOnMainThread(createTask);
                }

                runOnMainThread(startTask);

                if (toastHelper != null) {
                    toastHelper.toast.setView(container);
                    SystemToast helper = toastHelper;
                    if (!helper.showing) {
                        try {
                            // The view is set through setView and also written straight into the
                            // TN's mNextView field before the reflected show is invoked. A failure
                            // here is printed and skipped; a failed show leaves showing and shown false.
                            helper.toast.setView(helper.toast.getView());
                            Field mNextViewField = helper.toastTn.getClass().getDeclaredField("mNextView");
                            mNextViewField.setAccessible(true);
                            mNextViewField.set(helper.toastTn, helper.toast.getView());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            helper.showMethod.invoke(helper.toastTn);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                        helper.showing = true;
                        // With the duration of 0 set in initMiExToast, no auto-hide is posted, so
                        // the toast stays until it is hidden explicitly.
                        if (helper.duration > 0) {
                            helper.handler.postDelayed(helper.hideTask, helper.duration * 1000);
                        }
                    }

                    shown = true;

                    container.setVisibility(View.VISIBLE);
                }
            } else {
                if (container == null) {
                    return;
                }

                if (shown) {
                    container.setVisibility(View.VISIBLE);
                    return;
                }

                if (!created) {
                    runOnMainThread(createTask);
                }

                runOnMainThread(startTask);
                // A panel shown again after a failed removal runs destroyTask again when removed.
                destroyTaskRun = false;

                // A destroyed panel is not added again; removeView returns at once here because
                // destroyed is already true.
                if (destroyed) {
                    removeView();
                    return;
                }

                if (!attached) {
                    WindowManager.LayoutParams para = getLayoutParams();
                    try {
                        // If addView throws, shown and attached stay false and the exception
                        // propagates, but the finally block still marks the container visible.
                        windowManager.addView(container, para);
                        shown = true;
                        attached = true;
                    } finally {
                        container.setVisibility(View.VISIBLE);
                    }
                } else {
                    // The window is still attached from an earlier show and is reused as it is;
                    // only the flags and the visibility change.
                    shown = true;
                    // 隐藏前可focus的窗口，稍后恢复焦点
                    if (focusState == 1) {
                        FocusRestoreTask restoreTask = new FocusRestoreTask(FloatPanel.this);
                        // The restore runs 500 ms later on the main handler and makes the window
                        // focusable again through FocusRestoreTask.
                        handler.postDelayed(restoreTask, 500);
                    }
                }
                container.setVisibility(View.VISIBLE);
            }
        }
    };

    // ----------------------------------------------------------------
    //      dismiss()
    // ----------------------------------------------------------------

    public Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            // Toast path: destroyTask runs once, guarded by destroyed, and when toastHelper exists
            // the toast is hidden and the panel is marked destroyed and not shown. Window path:
            // everything is left to removeView.
            if (useMiToast) {
                if (container == null) {
                    return;
                }
                if (!destroyed) {
                    runOnMainThread(destroyTask);
                    if (toastHelper != null) {
                        toastHelper.hide();
                        destroyed = true;
                        shown = false;
                    }
                }
            } else {
                removeView();
            }
        }
    };

    /**
     * Returns at once when destroyed is set. The window is removed immediately only if it was
     * attached, and destroyed is set only when that succeeds, so after a failure a later call
     * tries again. attached is cleared once the removal succeeds. The finally block runs
     * destroyTask once until the panel is shown again and clears shown, so onDestroy2 runs even
     * if the removal threw.
     */
    public final void removeView() {
        if (container == null || destroyed) {
            return;
        }
        try {
            if (attached) {
                windowManager.removeViewImmediate(container);
                attached = false;
            }
            destroyed = true;
        } catch (Exception e) {
            LogUtil.w(TAG, e.getMessage(), e);
        } finally {
            if (!destroyTaskRun) {
                destroyTaskRun = true;
                destroyTask.run();
            }
            shown = false;
        }
    }

    // ----------------------------------------------------------------
    //      other methods
    // ----------------------------------------------------------------

    public void runOnMainThread(Runnable runnable) {
        // Null is ignored. On the main thread the runnable runs synchronously before this method
        // returns; otherwise it is posted to handler and runs later on the main looper.
        if (runnable == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /**
     * The default consumes nothing. PanelContainer calls it for every event it does not swallow as
     * an outside touch, and returning true stops normal dispatch to the child views.
     */
    public boolean handleTouch(MotionEvent event) {
        return false;
    }

    /**
     * This and unfocusWindow only edit layoutParams, never the toast params; the live window
     * changes only after refreshLayoutParams.
     */
    public void focusWindow() {
        layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        LogUtil.i(TAG, this.getClass().getSimpleName() + " focusWindow is called! ");
    }

    public void unfocusWindow() {
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        LogUtil.i(TAG, this.getClass().getSimpleName() + " unFocusWindow is called! ");
    }

    /**
     * 取当前使用的WindowManager.LayoutParams
     *
     * @return 小米Toast方式时为Toast的WindowManager.LayoutParams，否则为悬浮窗的WindowManager.LayoutParams
     */
    public final WindowManager.LayoutParams getLayoutParams() {
        if (useMiToast) {
            return toastHelper.params;
        } else {
            return layoutParams;
        }
    }

    /**
     * 悬浮view的焦点属性控制, FLAG_NOT_FOCUSABLE
     * 取当前WindowManager.LayoutParams
     *
     * @return 1: 可focus, 0: 不可focus, -1: 错误
     */
    public final int getFocusable() {
        // Reads layoutParams even in toast mode. Example: flags that contain FLAG_NOT_FOCUSABLE
        // give 0, and any other flags give 1.
        WindowManager.LayoutParams params = layoutParams;
        if (params == null) {
            return -1;
        }
        if ((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                != WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) {
            return 1;
        } else {
            return 0;
        }
    }

    public final void refreshLayoutParams() {
        WindowManager.LayoutParams params = layoutParams;
        // Skipped when the view is not attached or is destroyed, because updateViewLayout needs a
        // view currently added to windowManager. An IllegalArgumentException from it is logged,
        // not thrown.
        if (params == null || destroyed || !attached) {
            return;
        }
        try {
            windowManager.updateViewLayout(container, params);
            LogUtil.i(TAG, "refreshWindowAttributes is called! isfocusable:" + getFocusable());
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "refreshWindowAttributes fail because: " + e.getMessage());
        }
    }

    // -----------------------------------------------------------------------------
    //      KeyEvent.CallBack方法
    // -----------------------------------------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Tracking the back key-down lets onKeyUp see isTracking() on the matching release, and
        // returning true claims the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            event.startTracking();
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Dismisses only on a tracked back release that was not canceled, so a back key-up whose
        // key-down went elsewhere is ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
            runOnMainThread(dismissTask);
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
        return false;
    }
}
