/*
 * Adapts the fragment's onVerticalScroll to a (Float) -> Unit listener, forwarding each distance
 * unchanged.
 */
package app.valvono.fragments

import com.quavorix.docscanner.sdk.ui.fragments.BaseCameraCaptureFragment

internal class VerticalScrollReference(private val fragment: BaseCameraCaptureFragment) : (Float) -> Unit {
    override fun invoke(distance: Float) {
        fragment.onVerticalScroll(distance)
    }
}
