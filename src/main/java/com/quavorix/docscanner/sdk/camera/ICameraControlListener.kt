/*
 * Host-side callbacks for a camera component: the host supplies a Context and a CameraConfig, and
 * receives errors, captured file lists, progress toggles and the flash mode.
 */
package com.quavorix.docscanner.sdk.camera

import android.content.Context
import com.quavorix.docscanner.sdk.config.CameraConfig
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.parameter.Flash

interface ICameraControlListener {
    val uiContext: Context

    val cameraConfig: CameraConfig

    fun onCameraError(exception: CameraException?)

    fun onImageCaptured(files: ArrayList<String>)

    fun showProgress(show: Boolean)

    fun reportCurrentFlashMode(mode: Flash)
}
