/*
 * Wires the login module into the startup initializer chain (after MSDKInitializer): it registers
 * the LoginMetadata builder with LogMetadataFactory, so reported events (SentryInitializer) carry
 * the signed-in account's open id, its login platform and whether that platform's app is installed.
 */
package com.ixtefen.sdk.android.login

import android.content.Context
import androidx.startup.Initializer
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.MSDKInitializer
import com.ixtefen.sdk.android.log.LogMetadata
import com.ixtefen.sdk.android.log.LogMetadataFactory
import com.ixtefen.sdk.android.log.LoginMetadata

class LoginInitializer : Initializer<Unit> {
    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(MSDKInitializer::class.java)

    override fun create(context: Context) {
        LogMetadataFactory.addBuilder(object : LogMetadataFactory.Builder<LogMetadata> {
            // Read when an event is built; null while nobody is signed in.
            override fun build(): LogMetadata? = getActiveToken()?.let {
                LoginMetadata(it.openId, it.loginPlatform, MSDK.isPlatformAppInstalled(it.loginPlatform))
            }

            override fun dataClass() = LoginMetadata::class
        })
    }
}
