/*
 * Gives mutable access to a read-only collection type by casting when the runtime class is one of
 * the listed mutable implementations and copying it otherwise. In the cast case the same object
 * comes back, so writes change the caller's collection; in the copy case they do not, and the
 * caller cannot tell which happened. asHashMap follows the same rule for HashMap alone.
 */
package com.ixtefen.sdk.android.exts

import androidx.collection.ArraySet
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedList
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

@Suppress("NOTHING_TO_INLINE")
inline fun <K, V> Map<K, V>.asHashMap(): HashMap<K, V> = if (this is HashMap) {
    this
} else {
    HashMap(this)
}

@Suppress("NOTHING_TO_INLINE")
inline fun <T> List<T>.asMutableList(): MutableList<T> = if (this is ArrayList || this is LinkedList || this is CopyOnWriteArrayList) {
    this as MutableList<T>
} else {
    toMutableList()
}

@Suppress("NOTHING_TO_INLINE")
inline fun <K, V> Map<K, V>.asMutableMap(): MutableMap<K, V> = if (this is HashMap || this is TreeMap || this is ConcurrentHashMap) {
    this as MutableMap<K, V>
} else {
    toMutableMap()
}

@Suppress("NOTHING_TO_INLINE")
inline fun <T> Set<T>.asMutableSet(): MutableSet<T> = if (this is HashSet || this is TreeSet || this is ArraySet || this is CopyOnWriteArraySet) {
    this as MutableSet<T>
} else {
    toMutableSet()
}
