/*
 * Computes the four-corner crop points for the edit fragment's bitmap, either by edge detection or
 * from the defaults, on whatever thread runs this Callable.
 */
package app.valvono.fragments

import android.graphics.PointF

import com.quavorix.docscanner.sdk.ui.fragments.IdCardEditFragment

import java.util.concurrent.Callable

internal class EdgeDetectTask(private val fragment: IdCardEditFragment, private val detectEdges: Boolean?) : Callable<Map<Int, PointF>> {
    @Throws(Exception::class)
    override fun call(): Map<Int, PointF> {
        // detectEdges must be non-null, and the fragment's bitmap must be set before call runs.
        return if (!detectEdges!!) {
            fragment.getDefaultPoints(fragment.bitmap!!)
        } else {
            var points = fragment.getEdgePoints(fragment.bitmap!!)
            val horizontalDistance = points[1]!!.x - points[0]!!.x
            // Fall back to the default points when the detected edges are too close together
            if (horizontalDistance < 150) {
                points = fragment.getDefaultPoints(fragment.bitmap!!)
            }
            points
        }
    }
}
