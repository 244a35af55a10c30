/*
 * Describes one server area of a game and carries it through Parcels and Java serialization. The
 * three constructor strings are parceled first and the selected flag last as one byte, and the
 * parcel constructor reads them back in that order.
 */
package com.evmeria.sdk.bean

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

data class GameArea(
        val abbr: String?,
        /**
         * 分区游戏
         */
        val gameId: String,
        val serverAddr: String
) : Parcelable, Serializable, Cloneable {
    /**
     * Kept outside the constructor, so equality, hashing and copy ignore it, but parceling and
     * clone carry it.
     */
    var selected: Boolean = false


    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString() ?: "",
            parcel.readString() ?: ""
    ) {
        selected = parcel.readByte() != 0.toByte()
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(abbr)
        parcel.writeString(gameId)
        parcel.writeString(serverAddr)
        parcel.writeByte(if (selected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GameArea> {
        override fun createFromParcel(parcel: Parcel): GameArea {
            return GameArea(parcel)
        }

        override fun newArray(size: Int): Array<GameArea?> {
            return arrayOfNulls(size)
        }
    }
}
