package com.ixtefen.sdk.android.bind.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/** A platform account bound to the signed-in account (Gson, from the binding info). */
class BoundedAccount {
    @SerializedName("platform") val platformType: Int = 0
    @SerializedName("uid") val uid: String = ""
    @SerializedName("create_time") val createTime: Long = 0
    @SerializedName("user_info") private val userInfo: JsonObject? = null

    fun getAccountInfo(): JSONObject? = userInfo?.let { JSONObject(it.toString()) }
}
