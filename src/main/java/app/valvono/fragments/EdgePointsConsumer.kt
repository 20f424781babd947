/*
 * Shows the computed corner points on the edit screen, sizes the polygon overlay around the
 * bitmap, displays the bitmap and hides the progress bar.
 */
package app.valvono.fragments

import android.graphics.PointF
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

import com.quavorix.docscanner.sdk.R
import com.quavorix.docscanner.sdk.ui.fragments.IdCardEditFragment

import io.reactivex.functions.Consumer

internal class EdgePointsConsumer(private val fragment: IdCardEditFragment) : Consumer<Map<Int, PointF>> {
    override fun accept(points: Map<Int, PointF>) {
        fragment.polygonView.setPoints(points)
        fragment.polygonView.visibility = View.VISIBLE
        val padding = fragment.resources.getDimension(R.dimen.scanPadding).toInt()
        // The overlay is the bitmap plus scanPadding on each side; for example, a 1000x600 bitmap
        // with 20px padding gives 1040x640.
        val layoutParams = FrameLayout.LayoutParams(
                fragment.bitmap!!.width + 2 * padding, fragment.bitmap!!.height + 2 * padding)
        layoutParams.gravity = Gravity.CENTER
        fragment.polygonView.layoutParams = layoutParams
        fragment.imageView.setImageBitmap(fragment.bitmap)
        // Hidden only after the points, layout and image are all set.
        fragment.hideProgressBar()
    }
}
