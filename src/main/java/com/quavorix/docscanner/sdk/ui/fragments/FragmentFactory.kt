/*
 * Chooses the capture screen for a document type: ID_CARD gets the two-sided card fragment, and
 * every other value gets the document fragment, returned as ICameraControl.
 */
package com.quavorix.docscanner.sdk.ui.fragments

import com.quavorix.docscanner.sdk.camera.ICameraControl
import com.quavorix.docscanner.sdk.enums.ValvoNoTypes

class FragmentFactory {
    companion object {
        fun getCameraControl(valvoNoTypes: ValvoNoTypes): ICameraControl {
            return when (valvoNoTypes) {
                ValvoNoTypes.ID_CARD -> IDCardCaptureFragment.newInstance()
                else -> DocumentCaptureFragment.newInstance()
            }

        }
    }
}
