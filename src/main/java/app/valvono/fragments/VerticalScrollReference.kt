package app.valvono.fragments

import com.quavorix.docscanner.sdk.ui.fragments.BaseCameraCaptureFragment

/**
 * Adapter passing each vertical scroll distance to onVerticalScroll.
 */
internal class VerticalScrollReference(private val fragment: BaseCameraCaptureFragment) : kotlin.jvm.functions.Function1<Float, kotlin.Unit> {
    override fun invoke(distance: Float) {
        fragment.onVerticalScroll(distance)
    }
}
