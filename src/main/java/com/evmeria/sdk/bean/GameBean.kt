/*
 * Holds a game record with its download, package, image and area data, and moves it between
 * Android components as a Parcel or through Java serialization. writeToParcel and
 * Creator.createFromParcel share one fixed field order, ending with gameType and the gamePic,
 * gameThumb and extraPackNames strings, so the two must change together. equals and hashCode are
 * written by hand over the same nine constructor properties and must stay in step. convertToGame
 * in Game.kt reads this type to build a Game.
 */
package com.evmeria.sdk.bean

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

@Suppress("MemberVisibilityCanBePrivate", "unused")
data class GameBean(
        var gameBaseId: String,
        var downloadUrl: String?,
        var packName: String?,
        var name: String,
        var areaDTOS: List<GameArea>?,
        var gameType: Int = 0,
        internal var gamePic: String?,
        internal var gameThumb: String?,
        internal var extraPackNames: String? = "",

        ) : Parcelable, Serializable {

    // Falls back to the thumbnail when no picture is set
    var gameIcon: String? = ""
        get() = if (gamePic.isNullOrEmpty()) gameThumb else gamePic

    /**
     * Gives multi-line text that shows the derived gameIcon and leaves out gameType.
     */
    override fun toString(): String {
        return "Game(gameBaseId='$gameBaseId', \ndownloadUrl=$downloadUrl, \npackName=$packName, \nname='$name', \nareaDTOS=$areaDTOS, \nextraPackNames=$extraPackNames, \ngamePic=$gamePic, \ngameThumb=$gameThumb, \ngameIcon=$gameIcon)\n"
    }

    /**
     * gameIcon is not compared because it follows from gamePic and gameThumb. Area lists are
     * compared with GameArea's data-class equality, which ignores each area's selected flag, so
     * beans whose areas differ only in selection are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GameBean) return false

        if (gameBaseId != other.gameBaseId) return false
        if (downloadUrl != other.downloadUrl) return false
        if (packName != other.packName) return false
        if (name != other.name) return false
        if (areaDTOS != other.areaDTOS) return false
        if (gameType != other.gameType) return false
        if (gamePic != other.gamePic) return false
        if (gameThumb != other.gameThumb) return false
        if (extraPackNames != other.extraPackNames) return false

        return true
    }

    /**
     * Each step multiplies the running value by 31 and adds the next property's hash, using 0 for
     * null. For example, with downloadUrl null the second step gives 31 * gameBaseId.hashCode() +
     * 0. The properties match those in equals, so equal beans hash alike.
     */
    override fun hashCode(): Int {
        var result = gameBaseId.hashCode()
        result = 31 * result + (downloadUrl?.hashCode() ?: 0)
        result = 31 * result + (packName?.hashCode() ?: 0)
        result = 31 * result + name.hashCode()
        result = 31 * result + (areaDTOS?.hashCode() ?: 0)
        result = 31 * result + gameType.hashCode()
        result = 31 * result + (gamePic?.hashCode() ?: 0)
        result = 31 * result + (gameThumb?.hashCode() ?: 0)
        result = 31 * result + (extraPackNames?.hashCode() ?: 0)
        return result
    }

    class Creator : Parcelable.Creator<GameBean> {
        override fun createFromParcel(parcel: Parcel): GameBean {
            // Null gameBaseId and name become "", while the other strings keep null, so
            // extraPackNames can come back null despite its "" default.
            return GameBean(
                    parcel.readString() ?: "",
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString() ?: "",
                    if (parcel.readInt() == 0) {
                        null
                    } else {
                        val count = parcel.readInt()
                        ArrayList<GameArea>(count).apply {
                            for (i in 0 until count) {
                                // Null entries are dropped, so the list may be shorter than the
                                // count that was written.
                                parcel.readParcelable<GameArea>(GameBean::class.java.classLoader)?.let {
                                    add(it)
                                }
                            }
                        }
                    },
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<GameBean?> {
            return Array(size) { null }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GameBean> = Creator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(gameBaseId)
        parcel.writeString(downloadUrl)
        parcel.writeString(packName)
        parcel.writeString(name)
        if (areaDTOS == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            areaDTOS?.run {
                parcel.writeInt(size)
                forEach { gameArea ->
                    parcel.writeParcelable(gameArea, flags)
                }
            }
        }
        parcel.writeInt(gameType)
        parcel.writeString(gamePic)
        parcel.writeString(gameThumb)
        parcel.writeString(extraPackNames)
    }


}
