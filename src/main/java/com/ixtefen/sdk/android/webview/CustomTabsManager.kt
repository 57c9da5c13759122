/*
 * Launches a URL in a Custom Tabs browser and reports the outcome to a single Listener: a
 * deep-link URI on success, onCanceled when the user comes back without one, or a failure Result
 * when no tab can be started. The state value lives in the companion object, so every instance
 * shares it. It moves from NOT_OPEN to PENDING_OPEN on launch, then to OPENED when the host
 * activity pauses. From there it goes either to DEEP_LINK_TRIGGERED when a VIEW intent with data
 * arrives, or back to NOT_OPEN when the activity resumes. Only setListener registers the observers
 * that drive these steps, and only for a ComponentActivity, so it must run before open.
 */
package com.ixtefen.sdk.android.webview

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.annotation.IntDef
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.util.Consumer
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import com.ixtefen.sdk.android.exts.noOpDelegate
import com.ixtefen.sdk.android.exts.whenDestroy
import com.ixtefen.sdk.android.lifecycle.ActivityLifecycleCompat
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformError
import com.ixtefen.sdk.android.utils.PackageManagerUtils
import java.util.WeakHashMap

@JacocoExcludeGenerated
internal class CustomTabsManager(private val activity: Activity) {

    /**
     * SOURCE retention means this IntDef only guides lint checks on state; at runtime the property
     * is a plain Int.
     */
    @Retention(AnnotationRetention.SOURCE)
    @Target(
        AnnotationTarget.PROPERTY,
        AnnotationTarget.FUNCTION,
        AnnotationTarget.VALUE_PARAMETER,
        AnnotationTarget.LOCAL_VARIABLE,
    )
    @IntDef(
        STATE_PENDING_OPEN,
        STATE_OPENED,
        STATE_NOT_OPEN,
        STATE_DEEP_LINK_TRIGGERED,
    )
    private annotation class CustomTabsState

    internal interface Listener : Callback<String> {

        fun onCanceled() {}
    }

    /**
     * Receives every outcome; while it is null, outcomes are dropped but state still changes.
     */
    private var listener: Listener? = null

    private fun buildOnNewIntentListener(): androidx.core.util.Consumer<Intent> {
        // Acts only while OPENED, so a VIEW intent that arrives before the tab took focus, or
        // after a result was already delivered, is ignored.
        return androidx.core.util.Consumer { intent ->
            if (state == STATE_OPENED) {
                val action = intent.action
                val data = intent.data
                if (Intent.ACTION_VIEW == action && data != null) {
                    // Set before the callback so the onActivityResumed that follows sees
                    // DEEP_LINK_TRIGGERED and does not also report onCanceled.
                    state = STATE_DEEP_LINK_TRIGGERED

                    // The full data URI string becomes the success value, query and fragment
                    // included.
                    listener?.onResult(Result.Success(data.toString()))
                }
            }
        }
    }

    /**
     * Default builder for open: no share item, no title, a fixed URL bar (the browser 1.3 builder has
     * no background-interaction switch).
     */
    private fun getSimpleStyleIntentBuilder(): CustomTabsIntent.Builder {
        return CustomTabsIntent.Builder()
            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
            .setShowTitle(false)
            .setUrlBarHidingEnabled(false)
    }

    /**
     * A null builder launches a plain CustomTabsIntent. Success only marks PENDING_OPEN, because
     * OPENED waits for the activity to pause. Failure resets state and is delivered to the
     * listener at once.
     */
    fun open(url: String, builder: CustomTabsIntent.Builder? = getSimpleStyleIntentBuilder()) {
        when (val result = open(url, builder?.build())) {
            is Result.Success -> {
                state = STATE_PENDING_OPEN
            }

            is Result.Failure -> {
                state = STATE_NOT_OPEN
                listener?.onResult(result)
            }
        }
    }

    private fun setActivityLifecycleListener(activity: ComponentActivity) {
        ActivityLifecycleCompat.observeActivityLifecycle(
            activity,
            object : Application.ActivityLifecycleCallbacks by noOpDelegate() {

                // A pause right after a launch is taken as the tab coming to the front; pauses in
                // any other state are ignored.
                override fun onActivityPaused(activity: Activity) {
                    if (state == STATE_PENDING_OPEN) {
                        state = STATE_OPENED
                    }
                }

                override fun onActivityResumed(activity: Activity) {
                    // Returning to the activity without a deep link means the tab was closed
                    if (state == STATE_OPENED) {
                        listener?.onCanceled()
                        state = STATE_NOT_OPEN
                    }
                }
            },
        )
    }

    /**
     * The consumer is removed on destroy so the activity stops delivering intents to it.
     */
    private fun setDeepLinkListener(activity: ComponentActivity) {
        val consumer = buildOnNewIntentListener()
        activity.addOnNewIntentListener(consumer)
        activity.whenDestroy {
            activity.removeOnNewIntentListener(consumer)
        }
    }

    /**
     * Each call adds another consumer and lifecycle observer, while only the latest listener
     * receives outcomes.
     */
    fun setListener(listener: Listener) {
        this.listener = listener

        // Register listeners if this is a ComponentActivity
        (activity as? ComponentActivity)?.apply {
            setDeepLinkListener(this)
            setActivityLifecycleListener(this)
        }
    }

    /**
     * Touches neither state nor the listener. With no capable browser it returns
     * UNSUPPORTED_OPERATION without launching; an ActivityNotFoundException from launchUrl maps to
     * CANNOT_START_ACTIVITY.
     */
    fun open(url: String, customTabsIntent: CustomTabsIntent?): Result<String> {
        return try {
            val customTabsPackage = getCustomTabsPackage(activity)
            if (customTabsPackage == null) {
                Result.Failure(CommonError.UNSUPPORTED_OPERATION)
            } else {
                val intent = customTabsIntent ?: CustomTabsIntent.Builder().build()
                // Pins the intent to the resolved browser so launchUrl cannot pick a different
                // handler; this changes the caller's CustomTabsIntent.
                intent.intent.setPackage(customTabsPackage)
                intent.launchUrl(activity, Uri.parse(url))
                Result.SUCCESS
            }
        } catch (e: ActivityNotFoundException) {
            Result.Failure(PlatformError.CANNOT_START_ACTIVITY)
        }
    }

    companion object {

        private const val STATE_PENDING_OPEN = 0

        private const val STATE_OPENED = 1

        private const val STATE_NOT_OPEN = 2

        private const val STATE_DEEP_LINK_TRIGGERED = 3

        /**
         * Starts NOT_OPEN and is read and written by all instances and their registered observers.
         */
        @CustomTabsState
        private var state: Int = STATE_NOT_OPEN

        /**
         * Uses the same lookup as open, so true here means open will find a package.
         */
        fun isSupport(context: Context): Boolean {
            return getCustomTabsPackage(context) != null
        }

        private fun getCustomTabsPackage(context: Context): String? {
            // Asks CustomTabsClient for any provider with no preferred packages, and scans
            // manually only when that yields null.
            return CustomTabsClient.getPackageName(context, null)
                ?: getCustomTabsPackageFallback(context)
        }

        /**
         * Finds a browser that handles VIEW intents and also provides a Custom Tabs service.
         */
        private fun getCustomTabsPackageFallback(context: Context): String? {
            // Queries activities for a browsable http VIEW intent, then keeps the first whose
            // package also resolves the CustomTabsService action. Any exception yields null, which
            // callers treat as unsupported.
            return try {
                val packageManager: PackageManager = context.packageManager
                val activityIntent = Intent()
                    .setAction(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setData(Uri.fromParts("http", "", null))
                val packagesForViewIntent =
                    PackageManagerUtils.queryIntentActivities(activityIntent, 0)
                val defaultViewHandlerInfo: ResolveInfo? =
                    packagesForViewIntent.firstOrNull { info ->
                        val serviceIntent: Intent =
                            Intent().setAction("android.support.customtabs.action.CustomTabsService")
                                .setPackage(info.activityInfo.packageName)
                        packageManager.resolveService(serviceIntent, 0) != null
                    }

                defaultViewHandlerInfo?.activityInfo?.packageName
            } catch (e: Exception) {
                null
            }
        }
    }
}

/**
 * The new-intent listeners of a ComponentActivity (androidx activity 1.3 has none of its own): the
 * activity that receives the redirect hands each new intent to them (NewIntentListeners.dispatch).
 */
internal object NewIntentListeners {
    val listeners = WeakHashMap<Activity, MutableList<Consumer<Intent>>>()

    fun dispatch(activity: Activity, intent: Intent) = listeners[activity]?.toList()?.forEach { it.accept(intent) }
}

internal fun ComponentActivity.addOnNewIntentListener(listener: Consumer<Intent>) {
    NewIntentListeners.listeners.getOrPut(this) { mutableListOf() }.add(listener)
}

internal fun ComponentActivity.removeOnNewIntentListener(listener: Consumer<Intent>) {
    NewIntentListeners.listeners[this]?.remove(listener)
}
