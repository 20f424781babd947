/*
 * Finishes a capture: it rotates the photo's bitmap, lets the fragment modify it, saves it under a
 * fragment-chosen file name, and then, on the main thread, either opens the preview or reports the
 * capture. Rotation and saving run on the calling thread, while only the UI steps are posted
 * through the fragment's lifecycleScope.
 */
package app.valvono.fragments

import android.graphics.Bitmap

import androidx.lifecycle.lifecycleScope

import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.ui.BitmapHelper
import com.quavorix.docscanner.sdk.ui.fragments.BaseCameraCaptureFragment

import io.fotoapparat.result.BitmapPhoto

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SaveCapturedPhotoAction(
        private val photo: BitmapPhoto,
        private val captureCallback: BaseCameraCaptureFragment.PhotoCapturedCallback,
        private val bitmapPhoto: BitmapPhoto
) {

    fun execute() {
        // The angle comes from photo but the pixels come from bitmapPhoto; a rotationDegrees of 90
        // rotates by -90.
        var b: Bitmap = BitmapHelper.rotateBitmap(bitmapPhoto.bitmap, -photo.rotationDegrees.toFloat())
        b = captureCallback.baseCameraCaptureFragment.modifyCapturedImageIfAny(b)
        val fileName = captureCallback.baseCameraCaptureFragment.getImageSaveFileName()
        // Saved before either branch, so both the preview and onImageCaptured receive a file name
        // that has already been written.
        Utils.saveImage(b, fileName)


        val cameraConfig = captureCallback.baseCameraCaptureFragment.cameraConfig
        // A null config is treated the same as preview being turned off.
        if (cameraConfig != null && cameraConfig.isShowCapturePreview) {
            captureCallback.baseCameraCaptureFragment.lifecycleScope.launch(Dispatchers.Main) {
                captureCallback.baseCameraCaptureFragment.openPreviewActivity(fileName)
                // In both branches the progress indicator is cleared after the file has been
                // handed on.
                captureCallback.captureListener.showProgress(false)
            }
        } else {
            captureCallback.baseCameraCaptureFragment.lifecycleScope.launch(Dispatchers.Main) {
                captureCallback.baseCameraCaptureFragment.onImageCaptured(fileName)
                captureCallback.captureListener.showProgress(false)
            }
        }
    }
}
