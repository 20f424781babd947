package com.quavorix.docscanner.sdk.camera

import androidx.fragment.app.Fragment
import io.fotoapparat.parameter.Flash

/**
 * A capture screen inside CameraControlActivity: document or ID card capture.
 */
interface ICameraControl {
    val capturedFiles: ArrayList<String>

    fun getControlFragment(): Fragment

    fun onBackPressed(): Boolean

    fun capturePicture(captureListener: ICameraControlListener)

    fun getCurrentFlashMode(): Flash

    fun updateFlashMode(mode: Flash)
}
