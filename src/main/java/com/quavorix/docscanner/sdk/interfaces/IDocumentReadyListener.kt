package com.quavorix.docscanner.sdk.interfaces

import java.io.File

/**
 * The host's listener for the final document of MobScannerActivityCreator.
 */
interface IDocumentReadyListener {
    fun onDocumentReady(files: ArrayList<File>)

    fun onUserCancelled()
}
