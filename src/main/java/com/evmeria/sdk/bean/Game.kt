/*
 * Holds one game's display, install and area data, and builds it from a GameBean. writeToParcel
 * lays the fields out in a fixed order that Creator.createFromParcel reads back in the same order,
 * so the two must change together. The area list is written as a presence flag, then a count, then
 * each GameArea's own parcel form.
 */
package com.evmeria.sdk.bean

import android.os.Parcel
import android.os.Parcelable

@Suppress("unused")
data class Game(
        val gameBaseId: String = "",
        /**
         * 游戏名
         */
        val name: String = "",
        /**
         * 游戏包名
         */
        val packages: String = "",

        /**
         * 安装包地址
         */
        val pkgUrl: String = "",
        /**
         * 游戏图标
         */
        val iconUrl: String = "",
        /**
         * 图标缩略图
         */
        var iconThumb: String = "",


        /**
         * 游戏类型
         */
        val type: Int = -1,
        var areaDTOS: List<GameArea>?,
        val installState: Int = 0,
        internal var extraPackNames: String? = null
) : Parcelable {
    /**
     * Declared in the body, so the generated equals, hashCode and copy ignore it, and it is not
     * parceled; an unparceled Game always has it null.
     */
    internal var gameAreaID: String? = null


    class Creator : Parcelable.Creator<Game> {
        override fun createFromParcel(parcel: Parcel): Game {
            // Text fields written as null come back as "", except extraPackNames, which keeps
            // null.
            return Game(
                    parcel.readString() ?: "",
                    parcel.readString() ?: "",
                    parcel.readString() ?: "",
                    parcel.readString() ?: "",
                    parcel.readString() ?: "",
                    parcel.readString() ?: "",
                    parcel.readInt(),
                    if (parcel.readInt() == 0) {
                        null
                    } else {
                        val count = parcel.readInt()
                        ArrayList<GameArea>(count).apply {
                            for (i in 0 until count) {
                                // Null entries are skipped, so the list can end up shorter than
                                // count.
                                parcel.readParcelable<GameArea>(Game::class.java.classLoader)?.let {
                                    add(it)
                                }
                            }
                        }
                    },
                    parcel.readInt(),
                    parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Game?> {
            return Array(size) { null }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Game> = Creator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(gameBaseId)
        parcel.writeString(name)
        parcel.writeString(packages)
        parcel.writeString(pkgUrl)
        parcel.writeString(iconUrl)
        parcel.writeString(iconThumb)
        parcel.writeInt(type)
        // A null list writes only 0, while an empty list writes 1 then a count of 0 and reads back
        // as an empty ArrayList, so the two cases stay distinct.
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
        parcel.writeInt(installState)
        parcel.writeString(extraPackNames)
    }

}


/**
 * type is the argument, defaulting to 0, not gameBean.gameType, and installState is always 0. Null
 * URL, package and image strings become "", and the same areaDTOS list object is shared with the
 * GameBean rather than copied.
 */
fun convertToGame(gameBean: GameBean, type: Int = 0): Game {
    return Game(
        gameBean.gameBaseId,
        gameBean.name,
        gameBean.packName ?: "",
        gameBean.downloadUrl ?: "",
        gameBean.gameIcon ?: "",
        gameBean.gameThumb ?: "",
        type,
        gameBean.areaDTOS,
        0,
        gameBean.extraPackNames
    )
}
