package com.ixtefen.sdk.android.jsInterface

/** An object a web page of the SDK's web view reaches as window.<name>. */
interface JsInterface {
    val name: String
}
