/*
 * Base for share handlers: when the activity implements ShareContentOwner, it supplies the shared
 * content and serves as the default, replaceable result callback; otherwise both are null.
 */
package com.ixtefen.sdk.android.share.handler

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.share.model.ShareContent

abstract class ShareContentHandler<T : ShareContent>(activity: Activity) {
    private val owner: ShareContentOwner? = activity as? ShareContentOwner
    var callback: Callback<String>? = owner

    protected val content: ShareContent?
        get() = owner?.content

    abstract fun share(content: T)
}
