/*
 * Receives crop points as an Rx consumer and shows them: the fragment's polygon view gets the
 * points and becomes visible. It is then sized to the bitmap plus scanPadding on every side and
 * centred, and the progress bar is hidden last.
 */
package app.adapter.refresh

import android.graphics.Bitmap
import android.graphics.PointF
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.quavorix.docscanner.sdk.R
import com.quavorix.docscanner.sdk.ui.ImageEditFragment
import io.reactivex.functions.Consumer

class PolygonPointsConsumer(private val fragment: ImageEditFragment, private val bitmap: Bitmap) :
    Consumer<Map<Int, PointF>> {

    override fun accept(pointFMap: Map<Int, PointF>) {
        fragment.polygonView.setPoints(pointFMap)
        fragment.polygonView.visibility = View.VISIBLE
        val padding = fragment.resources.getDimension(R.dimen.scanPadding).toInt()
        // For example, a 1000×800 bitmap with 24 px padding gives a 1048×848 view.
        val imageParams = FrameLayout.LayoutParams(
            bitmap.width + 2 * padding, bitmap.height + 2 * padding
        )
        imageParams.gravity = Gravity.CENTER
        fragment.polygonView.layoutParams = imageParams
        fragment.hideProgressBar()
    }
}
