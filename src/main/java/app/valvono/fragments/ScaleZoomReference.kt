/*
 * Adapts the fragment's scaleZoom to a (Float) -> Unit listener, passing each scale value
 * unchanged.
 */
package app.valvono.fragments

import com.quavorix.docscanner.sdk.ui.fragments.BaseCameraCaptureFragment

internal class ScaleZoomReference(private val fragment: BaseCameraCaptureFragment) : (Float) -> Unit {
    override fun invoke(scale: Float) {
        fragment.scaleZoom(scale)
    }
}
