/*
 * Base fragment that owns one Fotoapparat camera session: it builds it in onActivityCreated from
 * the subclass's CameraView and FocusView and the chosen Camera mode, starts it in onStart and
 * stops it in onStop. In between, pinch and vertical-scroll input change zoom and exposure, and
 * flash changes are applied, stored in preferences and reported. Captures are turned into bitmaps
 * and handed off for saving on a background coroutine. An ICameraControlListener, taken from the
 * host activity or from capturePicture, receives flash reports, progress and camera errors.
 */
package com.quavorix.docscanner.sdk.ui.fragments

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import app.valvono.fragments.CapabilitiesHandler
import app.valvono.fragments.SaveCapturedPhotoAction
import app.valvono.fragments.VerticalScrollReference

import com.quavorix.docscanner.sdk.MobScannerSDK
import com.quavorix.docscanner.sdk.camera.ICameraControl
import com.quavorix.docscanner.sdk.camera.ICameraControlListener
import com.quavorix.docscanner.sdk.config.CameraConfig
import com.quavorix.docscanner.sdk.exception.SdkNotInitializedException
import com.quavorix.docscanner.sdk.helpers.PreferenceProvider
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.ui.activity.CapturePreviewActivity
import com.quavorix.docscanner.sdk.ui.view.GridLinesLayout

import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.log.logcat
import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.parameter.Zoom
import io.fotoapparat.result.BitmapPhoto
import io.fotoapparat.selector.manualExposure
import io.fotoapparat.selector.single
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class BaseCameraCaptureFragment : Fragment(), ICameraControl {

    /**
     * Created only in onActivityCreated; scaleZoom, updateFlashMode or onStart before that throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var fotoapparat: Fotoapparat
    /**
     * Must be chosen before onActivityCreated, where its lens selector and configuration are fixed
     * into the session.
     */
    protected var cameraMode: Camera = Camera.Back

    val logTag = "CameraCaptureFragment"

    /**
     * Fraction of the camera's zoom range passed to setZoom, changed only by scaleZoom.
     */
    var zoomLevel = 0F
    lateinit var cameraZoom: Zoom.VariableZoom
    internal var captureListener: ICameraControlListener? = null

    abstract fun onImageCaptured(fileName: String)

    abstract fun modifyCapturedImageIfAny(bitmap: Bitmap): Bitmap

    val format = "yyyy-MM-dd-HH-mm-ss-SSS"
    /**
     * Gives dash-separated year, month, day, hour, minute, second and millisecond text.
     */
    var simpleDateFormat = SimpleDateFormat(format, Locale.US)

    abstract val camera: CameraView
    abstract val focusView: FocusView
    abstract val gridLines: GridLinesLayout?

    abstract fun getImageSaveFileName(): String

    var preferenceProvider: PreferenceProvider? = null

    /**
     * Counts picture requests, including ones whose bitmap later comes back null.
     */
    var captureCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when there is no context; flash loading then yields Off and updateFlashMode stores
        // nothing.
        preferenceProvider = context?.let { PreferenceProvider.getInstance(it) }
        if (!MobScannerSDK.isInitialized()) {
            throw SdkNotInitializedException(Utils.SDK_NOT_INIT_ERROR)
        }
    }

    /**
     * While null, onVerticalScroll never changes the exposure.
     */
    var exposureCompRange: IntRange? = null
    /**
     * Null or empty makes updateFlashMode return without effect.
     */
    var flashModes: Set<Flash>? = null
    private var currentFlashMode: Flash = Flash.Off

    var cameraConfig: CameraConfig? = null

    override fun onStart() {
        super.onStart()
        fotoapparat.start()

        fotoapparat.getCapabilities().whenAvailable(CapabilitiesHandler(this))

        // cameraConfig was set in onActivityCreated, defaulting to CameraConfig() when the
        // listener supplied none.
        if (cameraConfig?.isExposureCorrection == true) {
            focusView.setVerticalScrollListener(VerticalScrollReference(this))
        }

        if (cameraConfig?.isShowGrid == true) {
            gridLines?.visibility = View.VISIBLE
        } else {
            gridLines?.visibility = View.GONE
        }
    }

    /**
     * Reads what updateFlashMode stored under the same key, matching by Flash.toString(); unknown
     * or missing values yield Off.
     */
    fun loadFlashMode(): Flash {
        val flashMode = preferenceProvider?.getStringPreference("flash_mode", Flash.Off.toString())
        return when (flashMode) {
            Flash.On.toString() -> Flash.On
            Flash.Auto.toString() -> Flash.Auto
            Flash.Torch.toString() -> Flash.Torch
            else -> Flash.Off
        }
    }

    // Zoom level is kept within 0..1; steps outside that range are ignored.
    fun scaleZoom(scaleFactor: Float) {
        // A pinch factor of 0.8 gives -0.2, and 1.25 gives 0.25.
        val zoomDelta = scaleFactor - 1
        val newZoomLevel = zoomLevel + zoomDelta
        // From zoomLevel 0.9, a factor of 1.25 gives 1.15 and is dropped, so the level stays at
        // 0.9 rather than stopping at 1.
        if (newZoomLevel < 0 || newZoomLevel > 1) return
        zoomLevel = newZoomLevel
        fotoapparat.setZoom(zoomLevel)
    }

    fun pointerChanged(fingerCount: Int) {
    }

    fun onVerticalScroll(factor: Float) {
        val maxExposure = 80.0F
        val minExposure = 0.0F
        // With current 40 and factor 0.1: 40 + 0.1 * 80 * 2 = 56, then clamped to 0..80.
        var newExposure = Camera.currentExposureCorrVal + factor * maxExposure * 2.0F
        if (newExposure < minExposure) newExposure = minExposure
        if (newExposure > maxExposure) newExposure = maxExposure

        // Small scroll movements keep the current exposure value.
        val threshold = maxExposure / 50 / 2
        // threshold is 80 / 50 / 2 = 0.8, so from 40 a result of 40.64 keeps 40, while 56 is
        // taken; toInt truncates, so 56.9 becomes 56.
        val exposureCorrVal =
            if (newExposure >= Camera.currentExposureCorrVal - threshold
                && newExposure <= Camera.currentExposureCorrVal + threshold
            ) Camera.currentExposureCorrVal else newExposure.toInt()

        // Only a changed value inside exposureCompRange is stored in the shared Camera value and
        // sent to the camera; otherwise nothing changes.
        if (exposureCorrVal != Camera.currentExposureCorrVal
            && exposureCompRange?.contains(exposureCorrVal) == true
        ) {
            Camera.currentExposureCorrVal = exposureCorrVal
            fotoapparat.updateConfiguration(UpdateConfiguration(
                exposureCompensation = manualExposure(exposureCorrVal)
            ))
        }
    }

    override fun onDestroyView() {
        captureListener = null
        super.onDestroyView()
    }

    override fun onStop() {
        super.onStop()
        // onStart sets the vertical listener again only when exposure correction is on.
        focusView.setVerticalScrollListener(null)
        focusView.setHorizontalScrollListener(null)
        fotoapparat.stop()
    }

    override fun getCurrentFlashMode(): Flash {
        return currentFlashMode
    }

    override fun capturePicture(captureListener: ICameraControlListener) {
        // Replaces the activity listener; the callback also keeps its own reference, so the result
        // reaches this listener even if the field later changes.
        this.captureListener = captureListener
        fotoapparat
            .autoFocus()
            .takePicture().apply {
                captureCount++
                toBitmap().whenAvailable(PhotoCapturedCallback(this@BaseCameraCaptureFragment, captureListener))
            }
    }

    class PhotoCapturedCallback(val baseCameraCaptureFragment: BaseCameraCaptureFragment,
                                val captureListener: ICameraControlListener) :
        (BitmapPhoto?) -> Unit {
        /**
         * A null photo is only logged: no progress is shown and the listener is not told.
         */
        override fun invoke(bitmapPhoto: BitmapPhoto?) {
            bitmapPhoto?.let {
                Log.i(baseCameraCaptureFragment.logTag, "New photo captured. Bitmap length: ${it.bitmap.byteCount}")
                captureListener.showProgress(true)

                // The save runs on Dispatchers.IO in a coroutine tied to the fragment's lifecycle.
                baseCameraCaptureFragment.lifecycleScope.launch(Dispatchers.IO) {
                    SaveCapturedPhotoAction(it, this@PhotoCapturedCallback, bitmapPhoto).execute()
                }
            } ?: Log.e(baseCameraCaptureFragment.logTag, "Couldn't capture photo.")
        }
    }

    class CameraErrorCallback(private val baseCameraCaptureFragment: BaseCameraCaptureFragment)
        : (CameraException) -> Unit {
        override fun invoke(cameraException: CameraException) {
            baseCameraCaptureFragment.onCameraError(cameraException)
        }
    }

    open fun onCameraError(exception: CameraException) {
        Log.e(logTag, "Camera error: ", exception)
        // After onDestroyView clears the listener, errors are only logged.
        captureListener?.onCameraError(exception)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // The host activity is the default listener when it implements ICameraControlListener.
        if (activity is ICameraControlListener) {
            captureListener = activity as ICameraControlListener
        }

        fotoapparat = Fotoapparat(
            context = requireContext(),
            view = camera,
            focusView = focusView,
            lensPosition = cameraMode.lensPosition,
            scaleType = ScaleType.CenterInside,
            cameraConfiguration = cameraMode.configuration,
            cameraErrorCallback = CameraErrorCallback(this),
            logger = logcat()
        )

        // Initially report the camera's own mode. The stored mode is reported once the capabilities
        // show the camera has it and it is applied.
        captureListener?.reportCurrentFlashMode(currentFlashMode)

        cameraConfig = captureListener?.cameraConfig
        if (cameraConfig == null) cameraConfig = CameraConfig()

        super.onActivityCreated(savedInstanceState)
    }

    internal fun openPreviewActivity(fileName: String) {
        val intent = Intent(activity, CapturePreviewActivity::class.java)
        // The preview's result returns to this fragment with request code
        // Utils.PHOTO_PREVIEW_REQUEST.
        intent.putExtra("output", fileName)
        startActivityForResult(intent, Utils.PHOTO_PREVIEW_REQUEST)
    }

    override fun updateFlashMode(mode: Flash) {
        // Returns when modes are unknown, already active or unsupported; the !! runs only after
        // isNullOrEmpty ruled out null.
        if (flashModes.isNullOrEmpty()
            || mode == currentFlashMode
            || mode !in flashModes!!
        ) return
        fotoapparat.updateConfiguration(UpdateConfiguration(
            flashMode = single(mode)
        ))
        // Stored under flash_mode so loadFlashMode can restore it; state and report follow only
        // the camera update.
        preferenceProvider?.setStringPreference("flash_mode", mode.toString())
        currentFlashMode = mode
        captureListener?.reportCurrentFlashMode(mode)
    }
}
