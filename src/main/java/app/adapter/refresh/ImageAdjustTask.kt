/*
 * Builds the final edited bitmap from the fragment's original image, then on the main thread hides
 * the progress bar and hands the bitmap and the "image_file" argument path to the fragment's ready
 * listener.
 */
package app.adapter.refresh

import android.graphics.Bitmap
import androidx.lifecycle.lifecycleScope
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.ui.ImageFilterFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ImageAdjustTask(
    private val scope: CoroutineScope,
    private val fragment: ImageFilterFragment
) {
    /**
     * The bitmap work runs on the caller's thread; only the final callback is moved to the main
     * thread.
     */
    fun adjust() {
        val finalBitmap: Bitmap
        // Brightness 150 and contrast 100 are the neutral values: only the selected filter applies
        if (fragment.crntBrightness == 150.0f && fragment.crntContrast == 100.0f) {
            val selectedPreviewFilter = fragment.imagePreviewAdapter!!.selectedPreviewFilter
            finalBitmap = Utils.applyFilter(selectedPreviewFilter, fragment.originalBitmap!!)
        } else {
            // If either value is off neutral, the selected filter is ignored. For example,
            // brightness 170 and contrast 120 give a contrast factor of 1.2 and a brightness
            // offset of 20.
            finalBitmap = Utils.changeBitmapContrastBrightness(
                fragment.originalBitmap!!,
                fragment.crntContrast / 100,
                fragment.crntBrightness - 150
            )
        }
        // The progress bar and listener are touched on the main thread.
        fragment.lifecycleScope.launch(Dispatchers.Main) {
            fragment.hideProgressBar()
            // A missing arguments bundle or key gives a null path, which still goes to the
            // listener.
            val filePath = fragment.arguments?.getString("image_file")
            // Nothing is delivered if no listener is set.
            fragment.iUserImageReadyListener?.onImageReady(finalBitmap, filePath)
        }
    }
}
