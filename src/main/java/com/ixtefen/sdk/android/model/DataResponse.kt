/*
 * Generic JSON envelope read by Gson, holding the payload, a response code and the error strings
 * of an API reply.
 */
package com.ixtefen.sdk.android.model

import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated

import com.google.gson.annotations.SerializedName

@JacocoExcludeGenerated
internal open class DataResponse<T> {
    @SerializedName("data")
    var data: T? = null

    @SerializedName("code")
    @ResponseCode
    var code: Int = -1000

    @SerializedName("error")
    var error: String = ""

    @SerializedName("error_detail")
    open var errorDetail: String = ""
}
