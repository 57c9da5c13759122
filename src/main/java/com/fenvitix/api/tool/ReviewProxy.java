package com.fenvitix.api.tool;

import android.app.Activity;
import android.content.Context;

import com.fenvitix.foundation.INTLLog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Reflection-based proxy for the Google Play in-app review API.
 * Task and listener classes are taken from the Play Core library or from the GMS tasks library,
 * depending on the type of the task returned by requestReviewFlow.
 */
public class ReviewProxy {
    /**
     * Selects the Task and listener class family. It starts true and is changed only by
     * requestReviewFlow, from the class of the task it returns. It is static, so every later task
     * call uses the value from the latest request by any caller.
     */
    private static boolean mIsPlayCore = true;

    /**
     * Local callback types. They are bridged to the library listener interfaces through
     * java.lang.reflect.Proxy, so no review library types appear at compile time.
     */
    interface OnCompleteListener {
        void onComplete(Object obj);
    }
    interface OnSuccessListener {
        void onSuccess(Object obj);
    }
    interface OnFailureListener {
        void onFailure(Exception ex);
    }

    /**
     * This is the top level API of this proxy class for getting the in-app-review manager instance
     * @see com.google.android.play.core.review.ReviewManagerFactory#create(Context)
     */
    public static Object getReviewManager(Activity activity) {
        // Every public method catches Exception, logs it and returns null or false. A missing
        // library shows up as null results, not a thrown error.
        try
        {
            Method method = getReviewManagerFactoryClass().getMethod("create", Context.class);
            // create is static, so the receiver is null.
            return method.invoke(null, activity);
        }
        catch (Exception ex)
        {
            INTLLog.e("getReviewManager failed: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }

        return null;
    }

    /**
     * The API proxy class for requesting to start the in-app review flow
     * @see com.google.android.play.core.review.ReviewManager#requestReviewFlow()
     */
    public static Object requestReviewFlow(Object objReeviewManager) {
        try
        {
            Method method = getReviewManagerClass().getMethod("requestReviewFlow");
            // A null manager makes invoke throw. The exception is caught, the flag keeps its
            // previous value and null is returned.
            Object result =  method.invoke(objReeviewManager);

            // update global flag for which implementation should be invoked later
            mIsPlayCore = result.getClass().getName().startsWith("com.google.android.play.core");

            return result;
        }
        catch (Exception ex)
        {
            INTLLog.e("requestReviewFlow failed: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }

        return null;
    }

    /**
     * The API proxy class for initiating the in-app review pop-up flow
     * @see com.google.android.play.core.review.ReviewManager#launchReviewFlow(Activity, ReviewInfo)
     */
    public static Object launchReviewFlow(Object objReviewManager, Activity activity, Object reviewInfo) {
        try
        {
            // getMethod needs the declared parameter types, so ReviewInfo is resolved by name
            // rather than from reviewInfo's runtime class.
            Method method = getReviewManagerClass().getMethod("launchReviewFlow", Activity.class, getReviewInfoClass());
            Object result = method.invoke(objReviewManager, activity, reviewInfo);
            return result;
        }
        catch (Exception ex)
        {
            INTLLog.e("launchReviewFlow failed: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }

        return null;
    }

    /**
     * The API proxy class for adding callback to get the results of the request for starting in-app review flow
     * @see com.google.android.play.core.tasks.Task#addOnCompleteListener(OnCompleteListener)
     */
    public static void addOnCompleteListener(Object objTask, final OnCompleteListener listener) {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // Only onComplete is forwarded. Any other method called on the proxy is logged and
                // returns null.
                if ("onComplete".equals(method.getName())) {
                    listener.onComplete(args[0]);
                } else {
                    INTLLog.e("Unknown method has been invoked: " + method);
                }
                return null;
            }
        };

        try
        {
            Class clazz = getOnCompleteListenerClass();
            // The proxy is created in the listener interface's class loader so the Task accepts it
            // as that listener type.
            Object proxy = Proxy.newProxyInstance(clazz.getClassLoader(), new Class[]{clazz}, handler);

            // The Task and listener classes both come from the same flag, so the two families
            // always match.
            Method method = getTaskClass().getMethod("addOnCompleteListener", clazz);
            method.invoke(objTask, proxy);
        }
        catch (Exception ex)
        {
            INTLLog.e("addOnCompleteListener failed: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }
    }

    /**
     * The API proxy class for adding callback to get the results of the initiation for in-app review pop-up flow
     * @see com.google.android.play.core.tasks.Task#addOnSuccessListener(OnSuccessListener)
     */
    public static void addOnSuccessListener(Object objTask, final OnSuccessListener listener) {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if ("onSuccess".equals(method.getName())) {
                    listener.onSuccess(args[0]);
                } else {
                    INTLLog.e("Unknown method has been invoked: " + method);
                }
                return null;
            }
        };

        try
        {
            Class clazz = getOnSuccessListenerClass();
            Object proxy = Proxy.newProxyInstance(clazz.getClassLoader(), new Class[]{clazz}, handler);

            Method method = getTaskClass().getMethod("addOnSuccessListener", clazz);
            method.invoke(objTask, proxy);
        }
        catch (Exception ex)
        {
            INTLLog.e("addOnSuccessListener failed: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }
    }

    /**
     * The API proxy class for adding callback when the pop-up flow has some problem
     * @see com.google.android.play.core.tasks.Task#addOnFailureListener(OnFailureListener)
     */
    public static void addOnFailureListener(Object objTask, final OnFailureListener listener) {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if ("onFailure".equals(method.getName())) {
                    // The fallback ensures listener.onFailure never receives null when no
                    // Exception argument arrives.
                    Exception ex = new IllegalArgumentException("Parameters from handler is missing");
                    if (args.length > 0 && args[0] instanceof Exception) {
                        ex = (Exception)args[0];
                    }
                    listener.onFailure(ex);
                } else {
                    INTLLog.e("Unknown method has been invoked: " + method);
                }
                return null;
            }
        };

        try
        {
            Class clazz = getOnFailureListenerClass();
            Object proxy = Proxy.newProxyInstance(clazz.getClassLoader(), new Class[]{clazz}, handler);

            Method method = getTaskClass().getMethod("addOnFailureListener", clazz);
            method.invoke(objTask, proxy);
        }
        catch (Exception ex)
        {
            INTLLog.e("addOnFailureListener failed: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }
    }

    /**
     * The API proxy class for getting the review info in the result from the request to start in-app review flow
     * @see com.google.android.play.core.tasks.Task#getResult()
     * @return return the instance of ReviewInfo
     */
    public static Object getResult(Object objTask) {
        try
        {
            Method method = getTaskClass().getMethod("getResult");
            // Exceptions thrown by the task, such as calling before it completes, are caught here
            // and give null.
            return method.invoke(objTask);
        }
        catch (Exception ex)
        {
            INTLLog.e("getResult failed: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }

        return null;
    }

    /**
     * The API proxy class for checking whether the request to start the in-app review flow is successful.
     * @see com.google.android.play.core.tasks.Task#isSuccessful()
     */
    public static boolean isSuccessful(Object objTask) {
        try
        {
            Method method = getTaskClass().getMethod("isSuccessful");
            // Any failure, including a null task, yields false.
            return (boolean) method.invoke(objTask);
        }
        catch (Exception ex)
        {
            INTLLog.e("isSuccessful failed: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }

        return false;
    }

    /**
     * The API proxy class for getting the exception when the requesting to start in-app review flow isn't successful.
     * @see com.google.android.play.core.tasks.Task#getException()
     */
    public static Exception getException(Object objTask) {
        try
        {
            Method method = getTaskClass().getMethod("getException");
            // Null when the task holds no exception or the reflective call fails.
            return (Exception)method.invoke(objTask);
        }
        catch (Exception ex)
        {
            INTLLog.e("isSuccessful failed: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }

        return null;
    }

    private static Class getReviewManagerFactoryClass() throws ClassNotFoundException {
        // Looked up on every call. If the library is absent, the ClassNotFoundException is caught
        // by the public callers.
        return Class.forName("com.google.android.play.core.review.ReviewManagerFactory");
    }

    private static Class getReviewManagerClass() throws ClassNotFoundException {
        return Class.forName("com.google.android.play.core.review.ReviewManager");
    }

    private static Class getReviewInfoClass() throws ClassNotFoundException {
        return Class.forName("com.google.android.play.core.review.ReviewInfo");
    }

    private static Class getTaskClass() throws  ClassNotFoundException {
        // Both families use the same method names, so only the class names depend on the flag.
        if (mIsPlayCore) {
            return Class.forName("com.google.android.play.core.tasks.Task");
        } else {
            return Class.forName("com.google.android.gms.tasks.Task");
        }
    }

    private static Class getOnCompleteListenerClass() throws ClassNotFoundException {
        if (mIsPlayCore) {
            return Class.forName("com.google.android.play.core.tasks.OnCompleteListener");
        } else {
            return Class.forName("com.google.android.gms.tasks.OnCompleteListener");
        }
    }

    private static Class getOnSuccessListenerClass() throws ClassNotFoundException {
        if (mIsPlayCore) {
            return Class.forName("com.google.android.play.core.tasks.OnSuccessListener");
        } else {
            return Class.forName("com.google.android.gms.tasks.OnSuccessListener");
        }
    }

    private static Class getOnFailureListenerClass() throws ClassNotFoundException {
        if (mIsPlayCore) {
            return Class.forName("com.google.android.play.core.tasks.OnFailureListener");
        } else {
            return Class.forName("com.google.android.gms.tasks.OnFailureListener");
        }
    }
}
