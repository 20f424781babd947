/* Stand-in for Fotoapparat's camera parameters (see io.fotoapparat.Fotoapparat). */
package io.fotoapparat.parameter

sealed class Flash {
    object Off : Flash() { override fun toString() = "Flash.Off" }
    object On : Flash() { override fun toString() = "Flash.On" }
    object Auto : Flash() { override fun toString() = "Flash.Auto" }
    object Torch : Flash() { override fun toString() = "Flash.Torch" }
}

sealed class Zoom {
    object FixedZoom : Zoom()
    data class VariableZoom(val maxZoom: Int, val zoomRatios: List<Int>) : Zoom()
}

sealed class ScaleType {
    object CenterCrop : ScaleType()
    object CenterInside : ScaleType()
}

sealed class FocusMode {
    object Fixed : FocusMode()
    object Auto : FocusMode()
    object ContinuousFocusPicture : FocusMode()
}

data class FpsRange(val min: Int, val max: Int)

data class Resolution(val width: Int, val height: Int)
