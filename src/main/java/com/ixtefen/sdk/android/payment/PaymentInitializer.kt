/*
 * Wires the payment module into the startup initializer chain: dependencies() makes
 * MSDKInitializer run first, and create() registers an observer on the EventBus and returns this
 * same instance as the created value.
 */
package com.ixtefen.sdk.android.payment

import android.content.Context
import com.ixtefen.sdk.android.MSDKInitializer
import com.ixtefen.sdk.android.utils.EventBus
import androidx.startup.Initializer

/**
 * Initializes the payment module.
 *
 * It depends on [MSDKInitializer] and registers an observer on the [EventBus].
 */
class PaymentInitializer : Initializer<PaymentInitializer> {

    /**
     * Defines the dependencies for this initializer.
     *
     * @return A list of initializer classes that must be initialized before the payment module.
     *         In this case, it depends on the MSDKInitializer.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        // Listing MSDKInitializer here means its own create step has finished before create()
        // below runs.
        return listOf(MSDKInitializer::class.java)
    }

    /**
     * Creates and initializes the payment module.
     *
     * @param context The application context.
     * @return The initialized PaymentInitializer instance.
     */
    override fun create(context: Context): PaymentInitializer {
        EventBus.register { EventBus.EventResult.CONTINUE }
        return this
    }
}
