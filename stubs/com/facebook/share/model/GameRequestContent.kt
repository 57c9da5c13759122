/* Stand-in for the Facebook SDK's game request content (sign-in/social service, not rebuilt): a Parcelable holder. */
package com.facebook.share.model

import android.os.Parcel
import android.os.Parcelable

/**
 * This stub holds and parcels only the message, title, object id and recipients. The Facebook
 * SDK's GameRequestContent also carries an action type, data, filters and suggestions.
 */
class GameRequestContent private constructor(
    val message: String?,
    val title: String?,
    val objectId: String?,
    val recipients: List<String>?,
) : Parcelable {

    class Builder {
        private var message: String? = null
        private var title: String? = null
        private var objectId: String? = null
        private var recipients: List<String>? = null
        fun setMessage(message: String?) = apply { this.message = message }
        fun setTitle(title: String?) = apply { this.title = title }
        fun setObjectId(objectId: String?) = apply { this.objectId = objectId }
        fun setRecipients(recipients: List<String>?) = apply { this.recipients = recipients }
        fun build() = GameRequestContent(message, title, objectId, recipients)
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(message)
        dest.writeString(title)
        dest.writeString(objectId)
        dest.writeStringList(recipients)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<GameRequestContent> {
            override fun createFromParcel(source: Parcel) =
                GameRequestContent(source.readString(), source.readString(), source.readString(), source.createStringArrayList())

            override fun newArray(size: Int) = arrayOfNulls<GameRequestContent>(size)
        }
    }
}
