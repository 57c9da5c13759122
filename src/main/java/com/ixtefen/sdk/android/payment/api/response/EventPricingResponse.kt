/*
 * Gson model extending PricingResponse with a result code and a list of events; getPricingEvents
 * turns each raw Event into a PricingEvent for callers.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import com.ixtefen.sdk.android.model.LegacyResponseCode
import com.ixtefen.sdk.android.payment.model.PricingEvent
import com.google.gson.annotations.SerializedName

internal class EventPricingResponse : PricingResponse() {

    /**
     * Stays -1000 when the JSON has no result key, so a missing code is never read as 0.
     */
    @LegacyResponseCode
    @SerializedName("result")
    val code: Int = -1000

    @SerializedName("events")
    val events: List<Event> = emptyList()

    @JacocoExcludeGenerated
    class Event {
        @SerializedName("id")
        val id: Int = -1

        @SerializedName("type")
        val type: String = ""

        @SerializedName("start_time")
        var startTime: Long = 0
            private set

        @SerializedName("end_time")
        var endTime: Long = 0
            private set

        // Stays an empty array when the items key is absent.
        @SerializedName("items")
        val items: IntArray = IntArray(0)

        @SerializedName("total_times")
        var totalTimes: Int = 0
            private set

        @SerializedName("status")
        var status: Int = 0
            private set

        @SerializedName("available_times")
        var availableTimes: Int = 0
            private set

    }

    /**
     * Maps in order, one PricingEvent per Event; an empty events list gives an empty result.
     */
    fun getPricingEvents(): List<PricingEvent> = events.map { PricingEvent(it) }
}
