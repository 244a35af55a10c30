/*
 * Carries three nullable label strings and is both Parcelable and Serializable, so it can travel
 * in a Parcel or a Java serialized stream.
 */
package com.evmeria.sdk.bean

import android.os.Parcel
import android.os.Parcelable

import java.io.Serializable

data class LabelDTOS(
    val gameBaseId: String?,
    val gameLabel: String?,
    val gameLabelId: String?
) : Parcelable, Serializable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The three writes must stay in the same order as the reads in createFromParcel, or the fields
     * would come back swapped.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(gameBaseId)
        parcel.writeString(gameLabel)
        parcel.writeString(gameLabelId)
    }

    companion object CREATOR : Parcelable.Creator<LabelDTOS> {
        /**
         * Reads the strings back in the order they were written; a null that was written comes
         * back as null.
         */
        override fun createFromParcel(parcel: Parcel): LabelDTOS {
            return LabelDTOS(parcel.readString(), parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<LabelDTOS?> {
            return arrayOfNulls(size)
        }

    }
}
