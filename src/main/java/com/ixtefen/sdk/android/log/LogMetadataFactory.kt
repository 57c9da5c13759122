/*
 * Keeps a list of builders, each tied to a class it reports, and looks one up to build metadata on
 * demand.
 */
package com.ixtefen.sdk.android.log

import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated

import kotlin.reflect.KClass

// Creates LogMetadata instances through builders registered for their data class
@JacocoExcludeGenerated
object LogMetadataFactory {

    interface Builder<out T: LogMetadata> {
        fun build(): T?
        fun dataClass(): KClass<*>
    }

    private val builders = mutableListOf<Builder<out LogMetadata>>()

    fun addBuilder(builder: Builder<LogMetadata>) {
        builders += builder
    }

    /**
     * Picks the first registered builder whose dataClass equals clazz, so an earlier duplicate
     * wins; null if none matches or build returns null.
     */
    fun <T: LogMetadata> create(clazz: KClass<*>): T? {
        val builder = builders.firstOrNull { builder ->
            builder.dataClass() == clazz
        } as? Builder<T>
        return builder?.build()
    }
}
