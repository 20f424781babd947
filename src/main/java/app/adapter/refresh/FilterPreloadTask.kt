package app.adapter.refresh

import androidx.lifecycle.ViewModelProvider
import com.quavorix.docscanner.sdk.enums.FilterType
import com.quavorix.docscanner.sdk.helpers.ImageCacheObserver
import com.quavorix.docscanner.sdk.helpers.ImagesCache
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.ui.BitmapHelper
import com.quavorix.docscanner.sdk.ui.ImageFilterFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FilterPreloadTask(
    private val scope: CoroutineScope,
    private val fragment: ImageFilterFragment
) {
    fun preload() {
        val context = fragment.requireContext()
        val previewSize = Utils.convertDpToPixel(70f, context).toInt()
        val filterTypes = FilterType.values()
        // Every filter runs on one small square 70dp downscale, not the full original, which must
        // already be loaded.
        val previewBitmap =
            BitmapHelper.scaleBitmap(fragment.originalBitmap!!, previewSize, previewSize)
        // Previews are cached for the first 14 filter types
        for (index in 0 until 14) {
            val filterType = filterTypes[index]
            val filteredBitmap = Utils.applyFilter(filterType, previewBitmap)
            ImagesCache.getInstance().addImageToWarehouse(filterType, filteredBitmap)
        }
        // Tells the fragment's observer that the thumbnails are ready, so the list redraws; on the
        // main thread, and not at all once the fragment is destroyed
        scope.launch(Dispatchers.Main) {
            ViewModelProvider(fragment).get(ImageCacheObserver::class.java).observer.value = true
        }
    }
}
