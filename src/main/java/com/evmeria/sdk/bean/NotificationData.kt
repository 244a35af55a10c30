/*
 * Bundles an integer id with an Android Notification and lets the pair be written to and rebuilt
 * from a Parcel.
 */
package com.evmeria.sdk.bean

import android.app.Notification
import android.os.Parcel
import android.os.Parcelable

data class NotificationData(val notificationId: Int, val notification: Notification) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * The id is written before the Notification, and createFromParcel reads them back in that same
     * order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(notificationId)
        parcel.writeParcelable(notification, flags)
    }

    companion object CREATOR : Parcelable.Creator<NotificationData> {
        override fun createFromParcel(parcel: Parcel): NotificationData {
            return NotificationData(
                parcel.readInt(),
                parcel.readParcelable<Notification>(NotificationData::class.java.classLoader)!!
            )
        }

        override fun newArray(size: Int): Array<NotificationData?> {
            return arrayOfNulls(size)
        }
    }
}
