/* Stand-in for the gallery picker library (com.esafirm.imagepicker), which is not served: one picked image. */
package com.esafirm.imagepicker.model

import android.os.Parcel
import android.os.Parcelable

class Image(private val path: String) : Parcelable {
    fun getPath(): String = path

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(path)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Image> {
        override fun createFromParcel(parcel: Parcel): Image = Image(parcel.readString()!!)

        override fun newArray(size: Int): Array<Image?> = arrayOfNulls(size)
    }
}
