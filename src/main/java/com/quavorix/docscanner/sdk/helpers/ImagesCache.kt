/*
 * Keeps one bitmap per FilterType in a single shared instance; adding a type again replaces its
 * earlier bitmap, and clearCache empties the map. The concurrent map lets a background thread fill
 * it while the UI thread reads.
 */
package com.quavorix.docscanner.sdk.helpers

import android.graphics.Bitmap
import com.quavorix.docscanner.sdk.enums.FilterType
import java.util.concurrent.ConcurrentHashMap

/**
 * The filter thumbnails of the filter list, one per FilterType.
 */
class ImagesCache private constructor() {
    private val warehouse = ConcurrentHashMap<FilterType, Bitmap>()

    fun addImageToWarehouse(filterType: FilterType, bitmap: Bitmap) {
        warehouse[filterType] = bitmap
    }

    fun getImageFromWarehouse(filterType: FilterType): Bitmap? = warehouse[filterType]

    fun clearCache() {
        warehouse.clear()
    }

    companion object {
        private val instance = ImagesCache()

        @JvmStatic
        fun getInstance(): ImagesCache = instance
    }
}
