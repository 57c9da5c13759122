/*
 * Finds payment components at runtime through ComponentLoader and keeps the mediator choice in
 * step with a shared test-channel flag. paymentUILauncher is resolved once, while paymentMediator
 * checks its synchronized cache on each read and reloads whenever the cached mediator's kind no
 * longer matches isTestChannel.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import com.ixtefen.sdk.android.component.ComponentLoader
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.dummy.DummyPaymentMediator
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.utils.synchronizedProperty

/**
 * A registry for the payment module components.
 *
 * This object is responsible for loading and providing access to payment-related
 * components like the [PaymentUILauncher] and [PaymentMediatorAPI].
 */
@JacocoExcludeGenerated
object PaymentModuleRegistry {

    interface PaymentUILauncher {
        fun start(activity: Activity, virtualCurrencyName: String, region: String, params: PaymentInfoRequestParams)
    }

    /**
     * A lazily-initialized instance of the [PaymentUILauncher].
     *
     * This property loads the first available implementation of the [PaymentUILauncher]
     * interface through the [ComponentLoader], or `null` if there is none.
     */
    val paymentUILauncher: PaymentUILauncher? by lazy {
        // lazy runs this only once, so a null result is also kept for the life of the object.
        ComponentLoader.getComponents(PaymentUILauncher::class).firstOrNull()
    }

    /**
     * Defaults to false, so unless it is set, only a mediator that is not a DummyPaymentMediator
     * is accepted.
     */
    var isTestChannel: Boolean by synchronizedProperty(false)

    /**
     * The [PaymentMediatorAPI] matching the current test channel setting.
     *
     * A cached mediator is reused while it matches [isTestChannel] (a [DummyPaymentMediator] for the
     * test channel, any other mediator otherwise). Else the first matching implementation is loaded
     * through the [ComponentLoader]. If no implementation is found, a failure result indicating
     * an unsupported operation is returned. The result is cached either way.
     */
    val paymentMediator: Result<PaymentMediatorAPI>
        get() {
            // The flag is read once into a local so that the cache check and the component search
            // below use the same value.
            val isTestChannel = isTestChannel
            var cached = paymentMediatorCache
            // Only a cached Success is reused. A cached Failure falls through, so each read after
            // a failure searches ComponentLoader again.
            if (cached != null && cached is Result.Success) {
                // In Kotlin, is binds tighter than ==, so this compares "is a dummy" with the
                // flag. With the flag set to true and a non-dummy cached, false == true fails and
                // a dummy is loaded instead.
                if (cached.data is DummyPaymentMediator == isTestChannel) {
                    return cached
                }
            }
            val components = ComponentLoader.getComponents(PaymentMediatorAPI::class)
                .firstOrNull() { it is DummyPaymentMediator == isTestChannel }
            cached = if (components == null) {
                Result.Failure(
                    CommonError.UNSUPPORTED_OPERATION.withCauseMessage(
                        "No Mediator Found, do you forget to add payment dependency?",
                    ),
                )
            } else {
                Result.Success(components)
            }
            paymentMediatorCache = cached
            return cached
        }

    /**
     * Stays null until the first read of paymentMediator, and is then overwritten on every miss,
     * including with a Failure.
     */
    private var paymentMediatorCache: Result<PaymentMediatorAPI>? by synchronizedProperty<Result<PaymentMediatorAPI>?>(null)
}
