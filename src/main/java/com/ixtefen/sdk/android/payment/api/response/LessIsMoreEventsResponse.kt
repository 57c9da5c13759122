/*
 * Gson model for a versioned list of regional events, each carrying per-item configs with a price
 * and optional extra info. Error handling comes from HandleErrorResponse rather than a numeric
 * result code. ExtraInfo can be turned back into a JSON string through its companion extension.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import com.ixtefen.sdk.android.exts.toJsonOrElse
import com.ixtefen.sdk.android.gson.GsonFactory
import com.ixtefen.sdk.android.login.model.HandleErrorResponse
import com.google.gson.annotations.SerializedName

@JacocoExcludeGenerated
internal class LessIsMoreEventsResponse : HandleErrorResponse() {

    @SerializedName("version")
    val version: String = ""

    @SerializedName("events")
    val events: List<Event> = emptyList()

    @JacocoExcludeGenerated
    class Event {
        // As with the other private-setter fields here, only Gson's reflection or the class itself
        // assigns this, and other code reads it.
        @SerializedName("id")
        var id: Long = 0
            private set

        @SerializedName("type")
        val type: String = ""

        @SerializedName("start_time")
        var startTime: Long = 0
            private set

        @SerializedName("end_time")
        var endTime: Long = 0
            private set

        @SerializedName("region")
        val region: String = ""

        // The Kotlin name is config while the JSON key is configs; an absent key leaves an empty
        // list.
        @SerializedName("configs")
        val config: List<Config> = emptyList()

        class ExtraInfo {
            @SerializedName("price_tier")
            var priceTier: Int = 0
                private set

            @SerializedName("diamond_num")
            var diamondNum: Int = 0
                private set

            @SerializedName("tier_diamond_min")
            var tierDiamondMin: Int = 0
                private set

            companion object {
                /**
                 * It is declared on a nullable receiver inside the companion, so it can be called
                 * straight on Config.extraInfo once the companion extension is in scope.
                 * Serialization goes through the shared GsonFactory.gson, with "{}" passed to
                 * toJsonOrElse as the fallback.
                 */
                fun ExtraInfo?.toJsonString(): String {
                    return GsonFactory.gson.toJsonOrElse(this, "{}")
                }
            }
        }

        class Config {

            @SerializedName("item_id")
            var itemId: Long = 0
                private set

            @SerializedName("rebate_id")
            var rebateId: Long = 0
                private set

            @SerializedName("price")
            var price: Double = 0.0
                private set

            /**
             * Null when the config has no extra_info key.
             */
            @SerializedName("extra_info")
            var extraInfo: ExtraInfo? = null
                private set
        }

    }

}
