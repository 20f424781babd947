package com.quavorix.docscanner.sdk.interfaces

import java.io.File

/**
 * The host's callback for the fragment-based editing of MobScannerFragmentCreator.
 */
interface IMobScannerSdkCallback {
    fun onImageLoadedForEdit(index: Int)

    fun onImageEdited(path: String, index: Int)

    fun onDocumentReady(files: ArrayList<File>)
}
