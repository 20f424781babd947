package com.quavorix.docscanner.sdk.helpers

import androidx.lifecycle.MutableLiveData
import java.io.File

/**
 * Carries the final files of an editing screen to the host's observer: an empty list means the
 * user cancelled.
 */
object FileReadyObserver {
    val fileListObserver = MutableLiveData<ArrayList<File>>()

    fun postValue(files: ArrayList<File>?) {
        fileListObserver.postValue(files)
    }

    fun clean() {
        fileListObserver.value = null
    }
}
