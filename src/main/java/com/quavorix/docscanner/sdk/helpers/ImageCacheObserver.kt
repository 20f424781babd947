package com.quavorix.docscanner.sdk.helpers

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Turns true once the filter thumbnails are in ImagesCache.
 */
class ImageCacheObserver : ViewModel() {
    val observer = MutableLiveData<Boolean>()
}
