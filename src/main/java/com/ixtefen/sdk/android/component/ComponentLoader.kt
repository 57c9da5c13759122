/*
 * Finds the SDK's optional components (login, share and payment modules) that are listed in
 * META-INF/services, and those of them that serve a given platform type.
 */
package com.ixtefen.sdk.android.component

import java.util.ServiceLoader
import kotlin.reflect.KClass

object ComponentLoader {
    fun <T : Any> getComponents(type: KClass<T>): List<T> =
        ServiceLoader.load(type.java, type.java.classLoader).toList()
}

object PlatformComponentManager {
    fun <T : Any> getComponents(type: KClass<T>): Sequence<T> = ComponentLoader.getComponents(type).asSequence()

    /** The components of [type] whose supported platform types (getSupportPlatformTypes) hold [platformType]. */
    fun <T : Any> getComponents(platformType: Int, type: KClass<T>): Sequence<T> =
        getComponents(type).filter { platformType in supportedTypes(it) }

    // Login components declare the getter, share components a property compiled to the same getter
    private fun supportedTypes(component: Any): IntArray =
        runCatching { component.javaClass.getMethod("getSupportPlatformTypes").invoke(component) as IntArray }
            .getOrDefault(IntArray(0))
}
