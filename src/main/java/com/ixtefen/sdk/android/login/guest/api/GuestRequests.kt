/* The guest endpoints' bodies (Gson). */
package com.ixtefen.sdk.android.login.guest.api

import com.google.gson.annotations.SerializedName

/**
 * Grant body: the uid returned by registration and the password it was registered with.
 */
class GuestGrantRequest(
    @SerializedName("uid") val uid: String,
    @SerializedName("password") val password: String,
)

/**
 * Registration sends only the password, and the server answers with the uid.
 */
class GuestRegisterRequest(
    @SerializedName("password") val password: String,
)

class GuestRegisterResponse {
    /**
     * Stays empty if the reply has no uid.
     */
    @SerializedName("uid")
    var uid: String = ""
}
