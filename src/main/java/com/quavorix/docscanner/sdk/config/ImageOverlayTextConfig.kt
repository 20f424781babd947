/*
 * Holds the settings for drawing text over an image: the text, where it is anchored, four margins,
 * colour and size, defaulting to bottom-right, 20, red and 16. It implements Parcelable so an
 * instance can be written to a Parcel, and CREATOR rebuilds it from one.
 */
package com.quavorix.docscanner.sdk.config

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable

class ImageOverlayTextConfig() : Parcelable {
    var overlayText: String? = null
    var textPosition: OverlayTextPosition = OverlayTextPosition.BOTTOM_RIGHT
    var leftMargin = 20
    var topMargin = 20
    var rightMargin = 20
    var bottomMargin = 20
    var textColor = Color.RED
    var textSize = 16

    /**
     * Reads the values in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later read.
     */
    constructor(parcel: Parcel) : this() {
        overlayText = parcel.readString()
        // The enum is written as a Serializable, so it is cast back here.
        textPosition = parcel.readSerializable() as OverlayTextPosition
        leftMargin = parcel.readInt()
        topMargin = parcel.readInt()
        rightMargin = parcel.readInt()
        bottomMargin = parcel.readInt()
        textColor = parcel.readInt()
        textSize = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(overlayText)
        parcel.writeSerializable(textPosition)
        parcel.writeInt(leftMargin)
        parcel.writeInt(topMargin)
        parcel.writeInt(rightMargin)
        parcel.writeInt(bottomMargin)
        parcel.writeInt(textColor)
        parcel.writeInt(textSize)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ImageOverlayTextConfig> {
        override fun createFromParcel(parcel: Parcel): ImageOverlayTextConfig {
            return ImageOverlayTextConfig(parcel)
        }

        override fun newArray(size: Int): Array<ImageOverlayTextConfig?> {
            return arrayOfNulls(size)
        }
    }
}
