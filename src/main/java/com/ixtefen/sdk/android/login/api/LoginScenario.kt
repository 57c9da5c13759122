/*
 * Gives each login flow a string value and parcels it by its constant name. from() takes the
 * scenario from params that carry one and falls back to NORMAL otherwise.
 */
package com.ixtefen.sdk.android.login.api

import android.os.Parcel
import android.os.Parcelable
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginScenarioCarrier

enum class LoginScenario(val value: String) : Parcelable {
    NORMAL("normal"),
    APP_PLATFORM_BIND("app_platform_bind"),
    ACCOUNT_SWAP("account_swap"),
    GUEST_SWAP("guest_swap");

    companion object {
        fun from(loginParams: LoginParams) = (loginParams as? LoginScenarioCarrier)?.loginScenario ?: NORMAL

        @JvmField
        val CREATOR: Parcelable.Creator<LoginScenario> = object : Parcelable.Creator<LoginScenario> {
            // The parcel must hold a non-null name matching a constant, or valueOf throws.
            override fun createFromParcel(parcel: Parcel) = valueOf(parcel.readString()!!)

            override fun newArray(size: Int) = arrayOfNulls<LoginScenario>(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes the enum name rather than value, so valueOf can restore it.
        dest.writeString(name)
    }
}
