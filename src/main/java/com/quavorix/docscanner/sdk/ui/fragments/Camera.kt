/*
 * Defines the two lens setups the capture fragment can open, each pairing a lens selector with a
 * Fotoapparat configuration, plus one exposure value shared process-wide.
 */
package com.quavorix.docscanner.sdk.ui.fragments

import io.fotoapparat.characteristic.LensPosition
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.selector.autoFocus
import io.fotoapparat.selector.back
import io.fotoapparat.selector.continuousFocusPicture
import io.fotoapparat.selector.manualExposure
import io.fotoapparat.selector.firstAvailable
import io.fotoapparat.selector.fixed
import io.fotoapparat.selector.front
import io.fotoapparat.selector.highestFps
import io.fotoapparat.selector.highestResolution
import io.fotoapparat.selector.off
import io.fotoapparat.selector.standardRatio
import io.fotoapparat.selector.wideRatio

sealed class Camera(
    val lensPosition: (Iterable<LensPosition>) -> LensPosition,
    val configuration: CameraConfiguration
) {

    /**
     * Prefers continuous picture focus, then autofocus, and wide-ratio highest resolution before
     * standard; currentExposureCorrVal is read once when this object initializes.
     */
    object Back : Camera(back(),
        CameraConfiguration(
            flashMode = off(),
            focusMode = firstAvailable(
                continuousFocusPicture(),
                autoFocus()
            ),
            frameProcessor = { frame -> },
            previewFpsRange = highestFps(),
            pictureResolution = firstAvailable(
                wideRatio(highestResolution()),
                standardRatio(highestResolution())
            ),
            exposureCompensation = manualExposure(currentExposureCorrVal)
        )
    )

    /**
     * Prefers fixed focus, then autofocus, and sets no exposure compensation.
     */
    object Front : Camera(front(),
        CameraConfiguration(
            flashMode = off(),
            focusMode = firstAvailable(
                fixed(),
                autoFocus()
            ),
            previewFpsRange = highestFps(),
            pictureResolution = firstAvailable(
                wideRatio(highestResolution()),
                standardRatio(highestResolution())
            )
        )
    )

    companion object {
        // Shared by every fragment and both modes; onVerticalScroll updates it only with accepted
        // values.
        var currentExposureCorrVal = 0
    }
}
