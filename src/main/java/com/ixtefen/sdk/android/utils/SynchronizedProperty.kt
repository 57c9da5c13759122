/*
 * A property whose reads and writes are serialized by one lock.
 */
package com.ixtefen.sdk.android.utils

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

fun <T> synchronizedProperty(initial: T): ReadWriteProperty<Any?, T> = object : ReadWriteProperty<Any?, T> {
    private var value = initial

    @Synchronized
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = value

    @Synchronized
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
    }
}
