/*
 * Shows one image file for editing and cropping. onCreate decodes the bitmap from the "fileName"
 * argument. When the view is created, the bitmap is rotated 90 degrees, scaled to the size given
 * by setHeightWidth, and handed to edge detection to place the crop polygon. Rotation, filtering
 * and edge detection run on the io scheduler and report back on the main thread, all held in one
 * CompositeDisposable. Brightness 150 and contrast 100 are the neutral values: at those values
 * getCroppedImage applies the last chosen filter, and otherwise it applies the colour adjustment
 * instead. Destroying the view deletes the folder that holds the source file.
 */
package com.quavorix.docscanner.sdk.ui.fragments

import android.graphics.Bitmap
import android.graphics.PointF
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import app.valvono.fragments.EdgeDetectTask
import app.valvono.fragments.EdgePointsConsumer
import com.quavorix.docscanner.sdk.R
import com.quavorix.docscanner.sdk.enums.FilterType
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.libraries.OpenCvHelper
import com.quavorix.docscanner.sdk.libraries.PolygonView
import com.quavorix.docscanner.sdk.ui.BitmapHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File

class IdCardEditFragment : Fragment() {

    private var fileName: String? = null
        /**
         * Only rotation replaces this bitmap; filter and brightness results are only shown in
         * imageView, so they never stack and getCroppedImage reapplies them.
         */
        var bitmap: Bitmap? = null
        private set
    internal lateinit var imageView: ImageView
    /**
     * Set by applyFilter for callers to read; nothing here uses it.
     */
    var selectedFilterIndex: Int = 0
        private set
    /**
     * Stored with 150 as neutral, since the offset passed on is brightness - 150; for example, 180
     * becomes +30.
     */
    private var brightness = 150f
    /**
     * Stored as a percent and divided by 100, so 100 gives a factor of 1.0.
     */
    private var contrast = 100f
    /**
     * Changes only once a filter result reaches the main thread, so a crop taken earlier still
     * uses the previous filter.
     */
    private var crntFilter = FilterType.NONE
    var crntBrightness: Float
        get() = brightness
        set(value) {
            brightness = value
        }
    var crntContrast: Float
        get() = contrast
        set(value) {
            contrast = value
        }

    val colorControl: Pair<Float, Float>
        get() = Pair(brightness, contrast)
    private lateinit var compositeDisposable: CompositeDisposable
    internal lateinit var polygonView: PolygonView
    /**
     * Target size for scaling in rotateImage and minimum width of the parent layout; both stay 0
     * until setHeightWidth is called.
     */
    private var height: Int = 0
    private var width: Int = 0

    /**
     * Builds the new bitmap off the main thread, then shows it and reruns findROI so the crop
     * polygon follows the new orientation.
     */
    fun rotateImage(degree: Float, needScaling: Boolean = false) {
        if (bitmap == null) {
            return
        }
        showProgressBar()

        compositeDisposable.add(Observable.fromCallable {

            // The field is written from the io thread while other methods read it on the main
            // thread.
            bitmap = BitmapHelper.rotateBitmap(bitmap!!, degree)
            if (needScaling) {
                bitmap = BitmapHelper.scaleBitmap(bitmap!!, width, height)
            }
            return@fromCallable bitmap
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (it != null) {
                        imageView.setImageBitmap(it)
                    }
                    findROI()
                    hideProgressBar()
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each failure only shows a toast and leaves bitmap null, which makes the rotate, filter,
        // crop and brightness methods return early.
        if (arguments != null) {
            try {
                fileName = arguments?.getString("fileName")
                if (fileName != null) {
                    val file = File(fileName!!)
                    if (file.exists()) {
                        this.bitmap = BitmapHelper.decodeBitmap(fileName!!)
                    }
                } else {
                    Toast.makeText(context, getString(R.string.error_msg), Toast.LENGTH_SHORT).show()
                }

                if (this.bitmap == null) {
                    Toast.makeText(context, getString(R.string.error_msg), Toast.LENGTH_SHORT).show()
                }

            } catch (e: Exception) {
                Toast.makeText(context, getString(R.string.error_msg), Toast.LENGTH_SHORT).show()
            }
        }
        // Created after argument parsing; it is lateinit, so rotateImage or applyFilter before
        // onCreate would throw.
        compositeDisposable = CompositeDisposable()
    }

    fun setHeightWidth(height: Int, width: Int) {
        this.height = height
        this.width = width
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_page_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        imageView = view.findViewById(R.id.imageView)
        polygonView = view.findViewById(R.id.polygonView)
        // The bitmap field outlives the view, so each new view turns the stored image another 90
        // degrees.
        rotateImage(90f, true)
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        val parent = view?.findViewById<FrameLayout>(R.id.parent)
        parent?.minimumWidth = width
        // Touches on the image go to the host activity only if it implements OnTouchListener.
        if (activity is View.OnTouchListener) {
            imageView.setOnTouchListener(activity as View.OnTouchListener)
        }
        super.onActivityCreated(savedInstanceState)
    }

    fun showProgressBar() {
        val progressBar = view?.findViewById<ContentLoadingProgressBar>(R.id.progressBar)
        progressBar?.visibility = View.VISIBLE
    }

    fun hideProgressBar() {
        val progressBar = view?.findViewById<ContentLoadingProgressBar>(R.id.progressBar)
        progressBar?.visibility = View.GONE
    }

    /**
     * Detected points are clamped in place into a 40-pixel inset. On a 1000x600 bitmap, x = -5
     * becomes 40 and y = 590 becomes 560. If PolygonView rejects the ordered shape, the 20-pixel
     * default corners are used instead.
     */
    internal fun getEdgePoints(tempBitmap: Bitmap): Map<Int, PointF> {
        val pointFList = OpenCvHelper.getContourEdgePointsV1(tempBitmap)

        val margin = 40
        val leftMargin = margin.toFloat()
        val topMargin = margin.toFloat()
        val maxRightMargin = (tempBitmap.width - margin).toFloat()
        val maxBottomMargin = (tempBitmap.height - margin).toFloat()

        for (i in pointFList.indices) {
            val pX = pointFList[i].x
            val pY = pointFList[i].y
            pointFList[i].x = pX.coerceAtLeast(leftMargin).coerceAtMost(maxRightMargin)
            pointFList[i].y = pY.coerceAtLeast(topMargin).coerceAtMost(maxBottomMargin)
        }


        return polygonView.getOrderedPoints(pointFList).let {
            if (polygonView.isValidShape(it)) it else getDefaultPoints(tempBitmap)
        }
    }

    /**
     * Keys are 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right; an 800x500 bitmap gives
     * (20,20), (780,20), (20,480), (780,480).
     */
    fun getDefaultPoints(tempBitmap: Bitmap): Map<Int, PointF> {

        val pointF1 = PointF(20F, 20F)
        val pointF2 = PointF((tempBitmap.width - 20).toFloat(), 20f)
        val pointF3 = PointF(20F, (tempBitmap.height - 20).toFloat())
        val pointF4 = PointF((tempBitmap.width - 20).toFloat(), (tempBitmap.height - 20).toFloat())
        val pointFMap: MutableMap<Int, PointF> = HashMap()
        pointFMap[0] = pointF1
        pointFMap[1] = pointF2
        pointFMap[2] = pointF3
        pointFMap[3] = pointF4
        return pointFMap
    }

    private fun findROI() {
        if (bitmap != null) {
            showProgressBar()
            // This is true when the key is missing. When there are no arguments the result is
            // null, which EdgeDetectTask does not accept.
            val autoEdgeDetection = arguments?.getBoolean("auto_edge_detection", true)
            try {
                compositeDisposable.add(
                        Observable.fromCallable(EdgeDetectTask(this, autoEdgeDetection))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(EdgePointsConsumer(this))
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Polygon points are in imageView coordinates and are scaled by the bitmap-to-view ratios. A
     * 2000-pixel-wide bitmap in a 1000-pixel view gives xRatio 2, so x = 150 becomes 300. A
     * missing corner key or a null crop throws and is turned into a logged null.
     */
    fun getCroppedImage(): Bitmap? {
        return try {
            if (bitmap == null) {
                return null
            }

            val points = polygonView.points
            val xRatio = bitmap!!.width.toFloat() / imageView.width
            val yRatio = bitmap!!.height.toFloat() / imageView.height

            val x1 = points[0]!!.x * xRatio
            val x2 = points[1]!!.x * xRatio
            val x3 = points[2]!!.x * xRatio
            val x4 = points[3]!!.x * xRatio
            val y1 = points[0]!!.y * yRatio
            val y2 = points[1]!!.y * yRatio
            val y3 = points[2]!!.y * yRatio
            val y4 = points[3]!!.y * yRatio
            var croppedBitmap = OpenCvHelper.getScannedBitmap(bitmap, x1, y1, x2, y2, x3, y3, x4, y4)
            // Both values are exact defaults only when no manual adjustment has been made since
            // applyFilter reset them; an adjusted crop gets the colour change and not the filter.
            if (this.brightness == 150f && this.contrast == 100f) {
                croppedBitmap = Utils.applyFilter(crntFilter, croppedBitmap!!)
            } else {
                croppedBitmap = Utils.changeBitmapContrastBrightness(croppedBitmap!!, contrast / 100, brightness - 150f)
            }
            croppedBitmap
        } catch (e: Exception) {
            Log.e("PAGE EDIT", " Get cropped image failed ${e.message}")
            null
        }
    }

    fun applyFilter(filterType: FilterType, selectedFilterIndex: Int) {
        if (bitmap == null) {
            return
        }
        // Resetting to the neutral values makes a later crop take the filter branch.
        this.brightness = 150f
        this.contrast = 100f
        this.selectedFilterIndex = selectedFilterIndex
        showProgressBar()
        compositeDisposable.add(Observable.fromCallable {
            // The filter runs on the stored bitmap, not on the image shown, so choosing a second
            // filter replaces the first.
            return@fromCallable Utils.applyFilter(filterType, bitmap!!)
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (it != null) {
                        imageView.setImageBitmap(it)
                    }
                    hideProgressBar()
                    crntFilter = filterType
                })
    }

    override fun onDestroyView() {
        // This stops any pending rotate, filter or edge work before its callback can touch the
        // discarded views, and keeps the container for the next view.
        compositeDisposable.clear()
        // Removes the whole directory containing the source file, not just the file, each time the
        // view is destroyed.
        if (fileName != null) {
            val parentDir = File(fileName!!).parentFile
            Utils.deleteDirectory(parentDir)
        }
        super.onDestroyView()
    }

    /**
     * Takes contrast first, then brightness, and runs the adjustment synchronously on the calling
     * thread; the values are stored only when a bitmap exists.
     */
    fun setBrightnessContrast(contrast: Float, brightness: Float) {
        if (bitmap != null) {
            val newBitmap = Utils.changeBitmapContrastBrightness(bitmap!!, contrast / 100, brightness - 150f)
            imageView.setImageBitmap(newBitmap)
            this.brightness = brightness
            this.contrast = contrast
        }
    }

    /**
     * Only fileName is put into the arguments, so auto_edge_detection falls back to its default.
     */
    companion object {
        @JvmStatic
        fun newInstance(fileName: String) =
            IdCardEditFragment().apply {
                arguments = Bundle().apply {
                    putString("fileName", fileName)
                }
            }
    }
}
