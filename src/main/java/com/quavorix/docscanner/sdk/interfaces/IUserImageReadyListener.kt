package com.quavorix.docscanner.sdk.interfaces

import android.graphics.Bitmap

/**
 * Told by the filter screen when the user saves the edited image or leaves it.
 */
interface IUserImageReadyListener {
    fun onImageReady(bitmap: Bitmap, file: String?)

    fun onUserCanceled()
}
