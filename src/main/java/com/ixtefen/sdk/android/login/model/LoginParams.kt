/*
 * What a login is asked for: the platform, and for binding logins the scenario they run under. Both are
 * Parcelable so that they travel in the intents of the login screens.
 */
package com.ixtefen.sdk.android.login.model

import android.os.Parcel
import android.os.Parcelable
import com.ixtefen.sdk.android.login.api.LoginScenario

open class LoginParams(val platformType: Int) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(platformType)
        dest.writeString((this as? LoginScenarioCarrier)?.loginScenario?.name)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LoginParams> {
            override fun createFromParcel(source: Parcel): LoginParams {
                val platformType = source.readInt()
                val scenario = source.readString() ?: return LoginParams(platformType)
                return LoginBindParams(platformType, LoginScenario.valueOf(scenario))
            }

            override fun newArray(size: Int) = arrayOfNulls<LoginParams>(size)
        }
    }
}

interface LoginScenarioCarrier {
    val loginScenario: LoginScenario
}

class LoginBindParams(platformType: Int, override val loginScenario: LoginScenario) :
    LoginParams(platformType), LoginScenarioCarrier
