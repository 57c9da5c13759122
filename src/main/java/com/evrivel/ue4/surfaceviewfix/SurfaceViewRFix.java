/*
 * Works around SurfaceView timing problems on Android 9 to 11 when rendering without Vulkan.
 * startSurfaceViewFix lifts hidden-API limits, loads two native libraries, then runs init, which
 * caches reflective handles and starts the native guards. Callers register SurfaceViews in a weak
 * map, and wrapPositionUpdateListener uses that map to find a view by its native render node
 * pointer. It then runs the listener's position callbacks while holding that view's surface
 * control lock. Call order matters: the libraries must load before init, or the monitor stays off.
 * Vulkan mode turns every entry point into a no-op.
 */
package com.evrivel.ue4.surfaceviewfix;

import android.graphics.RenderNode;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.Keep;

import com.evrivel.ue4.Logger;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.WeakHashMap;

public class SurfaceViewRFix {

    private static final Logger Log = new Logger("UE4", "SV");

    /**
     * Set only after both libraries load; it blocks a second load and gates
     * initSurfaceViewMonitor.
     */
    private static boolean loadSuccess = false;
    /**
     * Copied from startSurfaceViewFix; when true, ensureInit, initSurfaceViewMonitor and the
     * register and unregister methods all return early.
     */
    private static boolean surportVulkan = false;

    public static void startSurfaceViewFix(boolean bIsVulkan, boolean skipLoading, String patchDirectory) {

        surportVulkan = bIsVulkan;

        // Returning here skips every library load, so loadSuccess stays false and
        // isSoLoadSuccessful reports false.
        if (skipLoading || bIsVulkan)
        {
            return;
        }

        try {
            File patchFile = new File(patchDirectory);
            // The patch path only has to exist; nothing is read from it. Once loadSuccess is true,
            // repeat calls do nothing.
            if (patchFile.exists() && !loadSuccess) {
                if (Build.VERSION.SDK_INT >= 28) {
                    Log.debug("start hidden api");
                    HiddenApiBypass.startHiddenApi();

                    // If either load throws, loadSuccess is never set and init never runs.
                    System.loadLibrary("vbhook");
                    System.loadLibrary("arsvdefence");
                    Log.debug("loadLibrary so");

                    loadSuccess = true;
                    // loadSuccess must already be true here, because initSurfaceViewMonitor
                    // returns false without it.
                    init();
                }
            }
        } catch (Throwable e) {
            // Throwable is caught because a failed native load raises an Error, not an Exception.
            Log.debug("System.loadLibrary exception:" + e);
        }
    }

    public static boolean isSoLoadSuccessful() {
        return loadSuccess;
    }

    /**
     * Set at the end of ensureInit even when lookups failed, so a failed reflective lookup is
     * never retried.
     */
    private static boolean sIsInit = false;

    private static void ensureInit() {
        if (!sIsInit && !surportVulkan) {
            // 在 Android 9 到 11 上解除隐藏 API 限制
            try {
                // Exemptions are requested only for API 28 to 30; a failure is logged and init
                // goes on.
                if (Build.VERSION.SDK_INT >= 28 && Build.VERSION.SDK_INT <= 30) {
                    HiddenApiBypass.addHiddenApiExemptions("Landroid/graphics/RenderNode;");
                    HiddenApiBypass.addHiddenApiExemptions("L");
                    HiddenApiBypass.addHiddenApiExemptions("Llibcore/reflect/ListOfTypes;-><init>([Ljava/lang/reflect/Type;)V");
                    HiddenApiBypass.addHiddenApiExemptions("Landroid/view/Surface;");
                    HiddenApiBypass.addHiddenApiExemptions("Landroid/view/SurfaceView;");
                    HiddenApiBypass.addHiddenApiExemptions("Landroid/view/SurfaceView$2;");
                    HiddenApiBypass.addHiddenApiExemptions("Landroid/view/Surface$HwuiContext;");
                    HiddenApiBypass.addHiddenApiExemptions("Landroid/graphics/HardwareRenderer;");
                    HiddenApiBypass.addHiddenApiExemptions("Landroid/view/View;");
                    HiddenApiBypass.addHiddenApiExemptions("Ljava/lang/reflect/Field;");
                    HiddenApiBypass.addHiddenApiExemptions("Landroid/view/ViewRootImpl;");
                }
            } catch (Exception e) {
                Log.verbose(e.getMessage());
            }
            // On API 30 this caches the fields that findSurfaceViewByRenderNode and
            // findSurfaceLock read. If one lookup throws, the fields after it stay null and those
            // methods return null.
            if (Build.VERSION.SDK_INT == 30) {
                try {
                    sRenderNodeField = View.class.getDeclaredField("mRenderNode");
                    sRenderNodeField.setAccessible(true);
                    sRenderNodePtrField = RenderNode.class.getDeclaredField("mNativeRenderNode");
                    sRenderNodePtrField.setAccessible(true);
                    sSurfaceLockField = SurfaceView.class.getDeclaredField("mSurfaceControlLock");
                    sSurfaceLockField.setAccessible(true);
                    Log.debug("init access view");
                    Method getViewRootImpl = View.class.getDeclaredMethod("getViewRootImpl");
                    getViewRootImpl.setAccessible(true);
                    Class<?> clsViewRootImpl = Class.forName("android.view.ViewRootImpl");
                    Method useBLAST = clsViewRootImpl.getDeclaredMethod("useBLAST");
                    useBLAST.setAccessible(true);
                    Method isDrawingToBLASTTransaction = clsViewRootImpl.getDeclaredMethod("isDrawingToBLASTTransaction");
                    isDrawingToBLASTTransaction.setAccessible(true);
                    Log.debug("init access BLAST");
                } catch (Exception e) {
                    Log.verbose(e.getMessage());
                }
            }
            // Outside API 28 to 30, the native monitor and guard are not started.
            if (Build.VERSION.SDK_INT >= 28 && Build.VERSION.SDK_INT <= 30) {
                initSurfaceViewMonitor();
            }
            sIsInit = true;
        }
    }

    public static void init() {
        ensureInit();
    }

    /**
     * Resolved on API 30 in ensureInit; it reads each SurfaceView's mSurfaceControlLock.
     */
    private static Field sSurfaceLockField;
    public static final int TYPE_SURFACE_VIEW_FIELD = 1;
    public static final int TYPE_SURFACE_VIEW_SELF = 2;
    /**
     * Picks how findSurfaceLock gets a lock: the reflected field or the view itself. Nothing in
     * this class reassigns it.
     */
    private static int lockType = TYPE_SURFACE_VIEW_FIELD;

    /**
     * Returns null when the field is unresolved, its value is null, or the read throws. Callers
     * then call without a lock.
     */
    private static Object findSurfaceLock(SurfaceView sv) {
        if (lockType == TYPE_SURFACE_VIEW_FIELD) {
            try {
                if (sSurfaceLockField == null)
                    return null;
                Object lock = sSurfaceLockField.get(sv);
                if (null == lock) return null;
                return lock;
            } catch (Throwable t) {
                Log.verbose(t.getMessage());
                return null;
            }
        }
        if (lockType == TYPE_SURFACE_VIEW_SELF) {
            return sv;
        }
        return null;
    }

    private static Field sRenderNodePtrField;
    private static Field sRenderNodeField;

    /**
     * Returns false, with no native calls, when the libraries did not load or Vulkan is in use.
     */
    public static boolean initSurfaceViewMonitor() {
        if (!isSoLoadSuccessful()) {
            Log.debug("initSurfaceViewMonitordon't loaded so");
            return false;
        }
        if (surportVulkan)
        {
            return false;
        }

        Log.debug("mp enable");
        // The mprotect hook stays enabled for 3000 ms; the runnable posted on the main looper then
        // turns it off.
        nativeEnableMProtectHook(true);
        Log.debug("mp disable");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                nativeEnableMProtectHook(false);
            }
        }, 3000);

        Log.debug("init monitor");
        if (Build.VERSION.SDK_INT == 30) {
            nativeInitSurfaceViewMonitor();
        }

        Log.debug("enable guard");
        // The guard receives the SDK level. The native monitor, by contrast, is started only on
        // API 30.
        nativeEnableSurfaceControlGuard(Build.VERSION.SDK_INT);
        return true;
    }

    /**
     * Synchronized on the class, like the register and unregister methods, so the map is not
     * changed during this scan. The scan reads each view's RenderNode, then that node's native
     * pointer, and returns the first view whose pointer equals renderNodePtr. Any reflection error
     * ends the scan with null.
     */
    private static synchronized SurfaceView findSurfaceViewByRenderNode(long renderNodePtr) {
        try {
            if (sRenderNodeField == null || sRenderNodePtrField == null)
                return null;
            Set<SurfaceView> set = sSurfaceViewMap.keySet();
            for (SurfaceView sv : set) {
                if (null == sv)
                    continue;
                Object rn = sRenderNodeField.get(sv);
                // A null RenderNode makes this read throw; the catch below turns that into a null
                // result.
                long ptr = (long) sRenderNodePtrField.get(rn);
                if (ptr == renderNodePtr)
                    return sv;
            }
        } catch (Throwable t) {
            Log.verbose(t.getMessage());
        }
        return null;
    }

    @Keep
    public static Object wrapPositionUpdateListener(long renderNodePtr, Object object) {
        // On any level other than 30, the listener is returned unwrapped.
        if (Build.VERSION.SDK_INT != 30) {
            return object;
        }
        final Object finalObject = object;
        final long finalRenderNode = renderNodePtr;
        InvocationHandler handler = new InvocationHandler() {
            // Cached after the first successful lookup; while it is null, every position callback
            // looks it up again.
            private Object lock;

            private void initLock() {
                if (null == lock) {
                    do {
                        SurfaceView sv = findSurfaceViewByRenderNode(finalRenderNode);
                        if (null == sv) break;
                        Object sl = findSurfaceLock(sv);
                        if (null == sl) break;
                        lock = sl;
                    } while (false);
                }
            }

            private Object invokeTarget(Method method, Object[] args) throws Throwable {
                try {
                    return method.invoke(finalObject, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // Only these two callbacks are routed through the lock; every other method goes
                // straight to the wrapped listener.
                if (method.getName().equals("positionChanged") || method.getName().equals("positionLost")) {
                    Object result = null;
                    SurfaceView sv = findSurfaceViewByRenderNode(finalRenderNode);
                    // A view that was never registered, or was already collected, gets a direct
                    // call without a lock.
                    if (null == sv) {
                        do {
                            result = invokeTarget(method, args);
                        } while (false);
                    } else {
                        initLock();
                        if (null != lock) {
                            // Holding the view's surface control lock serializes this callback
                            // with other code that synchronizes on the same object.
                            synchronized (lock) {
                                try {
                                    // 对 lock 加锁逻辑
                                    Log.verbose("invoke method: " + method.getName() + ", in thread: " + Thread.currentThread().getName());
                                    return invokeTarget(method, args);
                                } catch (Exception e) {
                                    // After a logged failure here, control leaves the synchronized
                                    // block and the method is invoked again below, without the
                                    // lock.
                                    Log.verbose("exception method: " + method.getName() + ", in thread: " + Thread.currentThread().getName() + e.getMessage());
                                }
                            }
                        }
                        // 无锁或加锁调用失败时直接调用
                        result = invokeTarget(method, args);
                    }
                    return result;
                } else {
                    return invokeTarget(method, args);
                }
            }
        };
        final Class<?> listenerClazz = finalObject.getClass();
        // The proxy implements only the interfaces the listener's own class declares, so callers
        // must use it through one of those interfaces.
        return Proxy.newProxyInstance(listenerClazz.getClassLoader(), listenerClazz.getInterfaces(), handler);
    }

    // key:SurfaceView
    // value:唯一标识
    private static final WeakHashMap<SurfaceView, String> sSurfaceViewMap = new WeakHashMap<>();

    /**
     * A view already in the map keeps its first key. Weak keys let collected views drop out
     * without stopVmonitorSurfaceView.
     */
    public static synchronized void startMonitorSurfaceView(final SurfaceView sv, String key) {
        if (surportVulkan)
        {
            return;
        }

        if (!sSurfaceViewMap.containsKey(sv)) {
            sSurfaceViewMap.put(sv, key);
            Log.debug("StartRecordSurfaceView " + key);
        }
    }

    /**
     * Removing a view that is not registered changes nothing.
     */
    public static synchronized void stopMonitorSurfaceView(final SurfaceView sv) {
        if (surportVulkan)
        {
            return;
        }

        if (sSurfaceViewMap.containsKey(sv)) {
            sSurfaceViewMap.remove(sv);
        }
    }

    /**
     * Takes the SDK level and is implemented in the loaded native libraries.
     */
    public static native void nativeEnableSurfaceControlGuard(int version);

    /**
     * Called only on API 30, from initSurfaceViewMonitor.
     */
    public static native void nativeInitSurfaceViewMonitor();

    /**
     * Switched on, then switched off 3000 ms later by initSurfaceViewMonitor.
     */
    public static native void nativeEnableMProtectHook(boolean val);
}
