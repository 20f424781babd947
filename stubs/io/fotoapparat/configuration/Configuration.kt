/* Stand-in for Fotoapparat's camera configurations (see io.fotoapparat.Fotoapparat). */
package io.fotoapparat.configuration

import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.FpsRange
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.preview.Frame

/**
 * Selectors default to null here, unlike Fotoapparat, which defaults flash to off.
 */
class CameraConfiguration(
    val flashMode: ((Iterable<Flash>) -> Flash?)? = null,
    val focusMode: ((Iterable<FocusMode>) -> FocusMode?)? = null,
    val frameProcessor: ((Frame) -> Unit)? = null,
    val previewFpsRange: ((Iterable<FpsRange>) -> FpsRange?)? = null,
    val pictureResolution: ((Iterable<Resolution>) -> Resolution?)? = null,
    val exposureCompensation: ((IntRange) -> Int?)? = null
)

class UpdateConfiguration(
    val flashMode: ((Iterable<Flash>) -> Flash?)? = null,
    val exposureCompensation: ((IntRange) -> Int?)? = null
)
