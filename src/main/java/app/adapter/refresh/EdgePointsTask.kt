/*
 * Produces crop points for the bitmap as a Callable: the fragment's default points when edge use
 * is off, otherwise the detected edge points, unless entries 0 and 1 sit less than 150 apart
 * horizontally.
 */
package app.adapter.refresh

import android.graphics.Bitmap
import android.graphics.PointF
import com.quavorix.docscanner.sdk.ui.ImageEditFragment
import java.util.concurrent.Callable

class EdgePointsTask(
    private val fragment: ImageEditFragment,
    private val useEdges: Boolean?,
    private val bitmap: Bitmap
) : Callable<Map<Int, PointF>> {

    override fun call(): Map<Int, PointF> {
        // useEdges is nullable but must be set here; a null value throws.
        return if (!useEdges!!) {
            fragment.getDefaultPoints(bitmap)
        } else {
            // Entries 0 and 1 must exist. For example, x values 100 and 200 differ by 100, which
            // is under 150, so the defaults are returned.
            val pointFMap = fragment.getEdgePoints(bitmap)
            // Fall back to the default points when the detected edges are too close together
            if (pointFMap[1]!!.x - pointFMap[0]!!.x < 150) {
                fragment.getDefaultPoints(bitmap)
            } else {
                pointFMap
            }
        }
    }
}
