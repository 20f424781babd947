package com.quavorix.docscanner.sdk.interfaces

/**
 * What a host calls to drive the fragment-based editing of MobScannerFragmentCreator.
 */
interface IMobScannerCommunicator {
    fun createImageCropFragment()

    fun cropImage(croppedImageReadyListener: ICroppedImageReadyListener?)
}
