/*
 * The Gson instance the SDK parses and writes JSON with.
 */
package com.ixtefen.sdk.android.gson

import com.google.gson.Gson

object GsonFactory {
    val gson: Gson = Gson()
}
