/*
 * The listener type that IMobScannerCommunicator.cropImage takes; its bitmap argument may be null.
 */
package com.quavorix.docscanner.sdk.interfaces

import android.graphics.Bitmap

interface ICroppedImageReadyListener {
    fun onCroppedImageReady(bitmap: Bitmap?)
}
