/*
 * Adapts the fragment's pointerChanged to an (Int) -> Unit listener, forwarding each pointer
 * unchanged.
 */
package app.valvono.fragments

import com.quavorix.docscanner.sdk.ui.fragments.BaseCameraCaptureFragment

internal class PointerChangedReference(private val fragment: BaseCameraCaptureFragment) : (Int) -> Unit {
    override fun invoke(pointer: Int) {
        fragment.pointerChanged(pointer)
    }

}
