/*
 * Stand-in for the Fotoapparat camera library (io.fotoapparat), which drives a device camera and
 * is not served here. It has no camera: its picture is decoded from the image file that the
 * system property camera.stub.image names (none: the photo is null). It reports variable zoom,
 * the flash modes Off, On, Auto and Torch and an exposure range, and keeps the zoom, flash and
 * exposure that it is given, so that a run can read them. The picture is the file as it is, already
 * upright (no sensor turned against the screen), so its photo reports 0 rotation degrees.
 */
package io.fotoapparat

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import io.fotoapparat.capability.Capabilities
import io.fotoapparat.characteristic.LensPosition
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.log.Logger
import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.parameter.Zoom
import io.fotoapparat.result.BitmapPhoto
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView

class Fotoapparat(
    context: Context,
    private val view: CameraView,
    focusView: FocusView? = null,
    lensPosition: (Iterable<LensPosition>) -> LensPosition,
    scaleType: ScaleType = ScaleType.CenterCrop,
    cameraConfiguration: CameraConfiguration = CameraConfiguration(),
    cameraErrorCallback: (CameraException) -> Unit = {},
    logger: Logger? = null
) {
    val capabilities = Capabilities(
        zoom = Zoom.VariableZoom(maxZoom = 40, zoomRatios = (0..40).map { 100 + it * 10 }),
        flashModes = setOf(Flash.Off, Flash.On, Flash.Auto, Flash.Torch),
        exposureCompensationRange = -12..12
    )
    var zoomLevel = 0f
        private set
    var flashMode: Flash? = cameraConfiguration.flashMode?.invoke(capabilities.flashModes)
        private set
    var exposureCompensation: Int? =
        cameraConfiguration.exposureCompensation?.invoke(capabilities.exposureCompensationRange)
        private set

    init {
        lastCreated = this
    }

    fun start() {
        view.showPreview(pictureFile()?.let { BitmapFactory.decodeFile(it) })
    }

    fun stop() {}

    fun getCapabilities(): PendingResult<Capabilities> = PendingResult { capabilities }

    fun setZoom(zoomLevel: Float) {
        this.zoomLevel = zoomLevel
    }

    fun updateConfiguration(configuration: UpdateConfiguration) {
        configuration.flashMode?.invoke(capabilities.flashModes)?.let { flashMode = it }
        configuration.exposureCompensation?.invoke(capabilities.exposureCompensationRange)?.let {
            exposureCompensation = it
        }
    }

    fun autoFocus(): Fotoapparat = this

    fun takePicture(): PhotoResult = PhotoResult()

    companion object {
        /** The camera built last, for a run to read its zoom, flash and exposure. */
        @JvmStatic
        var lastCreated: Fotoapparat? = null
            private set

        fun pictureFile(): String? = System.getProperty("camera.stub.image")
    }
}

/**
 * A result that is computed off the main thread and handed to the callback on it.
 */
class PendingResult<T>(private val producer: () -> T?) {
    fun whenAvailable(callback: (T?) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            val result = producer()
            main.post { callback(result) }
        }.start()
    }
}

class PhotoResult {
    fun toBitmap(): PendingResult<BitmapPhoto> = PendingResult {
        Fotoapparat.pictureFile()
            ?.let { BitmapFactory.decodeFile(it) }
            ?.let { BitmapPhoto(it, 0) }
    }
}
