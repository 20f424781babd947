package com.quavorix.docscanner.sdk.libraries

import android.graphics.Bitmap
import android.graphics.PointF
import com.quavorix.docscanner.sdk.helpers.ImageUtils
import nu.pattern.OpenCV
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.hypot
import kotlin.math.max

/**
 * Edge detection, perspective crop and the OpenCV filters.
 */
object OpenCvHelper {
    @Volatile
    private var loaded = false

    /**
     * Loads the OpenCV native library once for this class loader.
     */
    fun load() {
        if (!loaded) {
            synchronized(this) {
                if (!loaded) {
                    OpenCV.loadLocally()
                    loaded = true
                }
            }
        }
    }

    /**
     * The corners of the largest four-sided outline in the image, empty when there is none.
     */
    fun getContourEdgePointsV1(bitmap: Bitmap): MutableList<PointF> {
        val corners = getPointV2(bitmap) ?: return ArrayList()
        return corners.toArray().mapTo(ArrayList()) { PointF(it.x.toFloat(), it.y.toFloat()) }
    }

    /**
     * The four corners of the largest four-sided outline (edges, contours, polygon approximation),
     * or null when there is none.
     */
    fun getPointV2(bitmap: Bitmap): MatOfPoint2f? {
        load()
        val rgba = ImageUtils.bitmapToMat(bitmap)
        val gray = Mat()
        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY)
        Imgproc.GaussianBlur(gray, gray, Size(5.0, 5.0), 0.0)
        val edges = Mat()
        Imgproc.Canny(gray, edges, 50.0, 150.0)
        Imgproc.dilate(edges, edges, Mat.ones(3, 3, CvType.CV_8U))
        val contours = ArrayList<MatOfPoint>()
        Imgproc.findContours(edges, contours, Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)
        // Outlines smaller than a twentieth of the image are noise, not a page
        var bestArea = bitmap.width * bitmap.height / 20.0
        var best: MatOfPoint2f? = null
        for (contour in contours) {
            val curve = MatOfPoint2f(*contour.toArray())
            val approx = MatOfPoint2f()
            Imgproc.approxPolyDP(curve, approx, 0.02 * Imgproc.arcLength(curve, true), true)
            val area = Imgproc.contourArea(approx)
            if (approx.total() == 4L && area > bestArea &&
                Imgproc.isContourConvex(MatOfPoint(*approx.toArray()))
            ) {
                bestArea = area
                best = approx
            }
        }
        rgba.release()
        gray.release()
        edges.release()
        return best
    }

    /**
     * The quadrilateral (corners top-left, top-right, bottom-left, bottom-right, as PolygonView's
     * keys 0..3) cut out and straightened into a rectangle.
     */
    fun getScannedBitmap(
        bitmap: Bitmap?, x1: Float, y1: Float, x2: Float, y2: Float,
        x3: Float, y3: Float, x4: Float, y4: Float
    ): Bitmap? {
        if (bitmap == null) return null
        load()
        val width = max(hypot(x2 - x1, y2 - y1), hypot(x4 - x3, y4 - y3)).toDouble()
        val height = max(hypot(x3 - x1, y3 - y1), hypot(x4 - x2, y4 - y2)).toDouble()
        val src = MatOfPoint2f(
            Point(x1.toDouble(), y1.toDouble()), Point(x2.toDouble(), y2.toDouble()),
            Point(x3.toDouble(), y3.toDouble()), Point(x4.toDouble(), y4.toDouble())
        )
        val dst = MatOfPoint2f(
            Point(0.0, 0.0), Point(width, 0.0), Point(0.0, height), Point(width, height)
        )
        val transform = Imgproc.getPerspectiveTransform(src, dst)
        val input = ImageUtils.bitmapToMat(bitmap)
        val output = Mat()
        Imgproc.warpPerspective(input, output, transform, Size(width, height))
        return ImageUtils.matToBitmap(output)
    }

    /**
     * The AUTO filter: stronger contrast with the mid-tones lifted.
     */
    fun getMagicColored(bitmap: Bitmap): Bitmap = process(bitmap) { src, dst ->
        src.convertTo(dst, -1, 1.6, -40.0)
    }

    fun applyAdaptiveGaussian(bitmap: Bitmap, blockSize: Int): Bitmap = process(bitmap, Imgproc.COLOR_RGBA2GRAY) { gray, dst ->
        Imgproc.adaptiveThreshold(
            gray, dst, 255.0, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, blockSize, 10.0
        )
    }

    fun applyAdaptiveMean(bitmap: Bitmap, blockSize: Int): Bitmap = process(bitmap, Imgproc.COLOR_RGBA2GRAY) { gray, dst ->
        Imgproc.adaptiveThreshold(
            gray, dst, 255.0, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, blockSize, 10.0
        )
    }

    /**
     * Black and white at the threshold that Otsu's method picks from the image.
     */
    fun applyZeroThreshold(bitmap: Bitmap): Bitmap = process(bitmap, Imgproc.COLOR_RGBA2GRAY) { gray, dst ->
        Imgproc.threshold(gray, dst, 0.0, 255.0, Imgproc.THRESH_BINARY or Imgproc.THRESH_OTSU)
    }

    /**
     * Sharpened (unsharp mask) and a little brighter.
     */
    fun applyClearFilter(bitmap: Bitmap): Bitmap = process(bitmap) { src, dst ->
        val blurred = Mat()
        Imgproc.GaussianBlur(src, blurred, Size(0.0, 0.0), 3.0)
        Core.addWeighted(src, 1.5, blurred, -0.5, 20.0, dst)
        blurred.release()
    }

    fun convertToGrayScaleBitmap(bitmap: Bitmap): Bitmap = process(bitmap, Imgproc.COLOR_RGBA2GRAY) { gray, dst ->
        gray.copyTo(dst)
    }

    /**
     * Runs the operation on the bitmap's pixels converted by the given code (RGB by default, or
     * gray), and gives the result as a new opaque bitmap.
     */
    private fun process(
        bitmap: Bitmap, conversion: Int = Imgproc.COLOR_RGBA2RGB, operation: (Mat, Mat) -> Unit
    ): Bitmap {
        load()
        val rgba = ImageUtils.bitmapToMat(bitmap)
        val source = Mat()
        Imgproc.cvtColor(rgba, source, conversion)
        val result = Mat()
        operation(source, result)
        val output = ImageUtils.matToBitmap(result)
        rgba.release()
        source.release()
        result.release()
        return output
    }
}
