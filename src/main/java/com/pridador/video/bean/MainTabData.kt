/*
 * Carries one video's data between screens as a Parcelable: writeToParcel flattens the fifteen
 * fields, and the Parcel constructor, reached through CREATOR, rebuilds them. A Parcel holds no
 * field names, so the two must read and write the same types in the same order.
 */
package com.pridador.video.bean

import android.os.Parcel
import android.os.Parcelable

/** One video of a tab or player list; isLike / isCollected 1 = liked / author followed. */
class MainTabData(
    val videoId: Int = 0,
    val collectType: Int = 0,
    val collectId: Int = 0,
    val picW: Int = 0,
    val picH: Int = 0,
    val picUrl: String = "",
    val motionGraphUrl: String = "",
    val gifState: Int = 0,
    val videoTitle: String = "",
    val videoUrl: String = "",
    var isLike: Int = 0,
    var likeNumber: Int = 0,
    val commentNumber: String = "0",
    val collectName: String = "",
    var isCollected: Int = 0
) : Parcelable {

    /**
     * Reads back in writeToParcel's exact order: five ints, two strings, an int, two strings, two
     * ints, two strings, an int. A null string comes back as an empty string, so the non-null
     * fields stay non-null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt()
    )

    /**
     * Writes the current values of the mutable isLike, likeNumber and isCollected, so a like or
     * follow made before sending reaches the receiver.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(videoId)
        parcel.writeInt(collectType)
        parcel.writeInt(collectId)
        parcel.writeInt(picW)
        parcel.writeInt(picH)
        parcel.writeString(picUrl)
        parcel.writeString(motionGraphUrl)
        parcel.writeInt(gifState)
        parcel.writeString(videoTitle)
        parcel.writeString(videoUrl)
        parcel.writeInt(isLike)
        parcel.writeInt(likeNumber)
        parcel.writeString(commentNumber)
        parcel.writeString(collectName)
        parcel.writeInt(isCollected)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<MainTabData> {
        override fun createFromParcel(parcel: Parcel): MainTabData = MainTabData(parcel)

        override fun newArray(size: Int): Array<MainTabData?> = arrayOfNulls(size)
    }
}
