/*
 * Builds login handlers by asking the LoginComponent instances registered with
 * PlatformComponentManager to construct them. Lookups for one platform type return the first
 * non-null handler any matching component builds. The plural lookups walk every component and
 * every platform type it supports.
 */
package com.ixtefen.sdk.android.login.handler

import android.app.Activity

import androidx.activity.result.ActivityResultCaller

import com.ixtefen.sdk.android.component.PlatformComponentManager
import com.ixtefen.sdk.android.login.LoginComponent

internal object LoginHandlersFactory {

    /**
     * Lazy: a component's handlers are built only when iteration reaches it, one per platform type
     * it supports.
     */
    fun getUnAuthHandlers(activity: Activity): Sequence<LoginUnAuthHandler> {
        return PlatformComponentManager.getComponents(LoginComponent::class).flatMap { component ->
            component.getSupportPlatformTypes().asSequence().mapNotNull {
                component.buildUnAuthHandler(it, activity)
            }
        }
    }

    /**
     * Returns null when no component registered for platformType builds a handler; once one
     * succeeds, later components are not asked.
     */
    fun getUnAuthHandler(activity: Activity, platformType: Int): LoginUnAuthHandler? {
        return PlatformComponentManager.getComponents(platformType, LoginComponent::class)
            .firstNotNullOfOrNull { it.buildUnAuthHandler(platformType, activity) }
    }

    /**
     * Same first-match lookup as getUnAuthHandler.
     */
    fun getTokenOwner(activity: Activity, platformType: Int): LoginTokenOwner? {
        return PlatformComponentManager.getComponents(platformType, LoginComponent::class)
            .firstNotNullOfOrNull {
                it.buildTokenOwner(platformType, activity)
            }
    }

    fun getTokenRefresher(activity: Activity, platformType: Int): LoginTokenRefresher? {
        return PlatformComponentManager.getComponents(platformType, LoginComponent::class)
            .firstNotNullOfOrNull {
                it.buildTokenRefresher(platformType, activity)
            }
    }

    fun getAuthHandler(activity: Activity, activityResultCaller: ActivityResultCaller, platformType: Int): LoginAuthHandler? {
        return PlatformComponentManager.getComponents(platformType, LoginComponent::class)
            .firstNotNullOfOrNull {
                it.buildAuthHandler(platformType, activity, activityResultCaller)
            }
    }

    /**
     * Same lazy expansion as getUnAuthHandlers, but each build also receives activityResultCaller.
     */
    fun getSecondaryLoginAuthHandlers(activity: Activity, activityResultCaller: ActivityResultCaller): Sequence<SecondaryLoginAuthHandler> {
        return PlatformComponentManager.getComponents(LoginComponent::class).flatMap { component ->
            component.getSupportPlatformTypes().asSequence().mapNotNull {
                component.buildSecondaryLoginAuthHandler(it, activity, activityResultCaller)
            }
        }
    }
}
