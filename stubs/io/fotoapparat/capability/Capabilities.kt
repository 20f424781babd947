/* Stand-in for Fotoapparat's camera capabilities (see io.fotoapparat.Fotoapparat). */
package io.fotoapparat.capability

import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.Zoom

class Capabilities(
    val zoom: Zoom,
    val flashModes: Set<Flash>,
    val exposureCompensationRange: IntRange
)
