/*
 * Runs a document-cropping screen: it decodes an image named in its arguments, shows a copy scaled
 * to a set size, places a four-corner polygon over it and crops the full image to that polygon on
 * request. Decoding, rotation, edge search and cropping each run on the RxJava io scheduler and
 * return on the main thread, and every subscription goes into one CompositeDisposable. The bitmap
 * field holds the unscaled, possibly rotated image used for cropping, while the scaled copy is
 * what the ImageView and polygon show. rotateImage and getCroppedImage do nothing until a decode
 * has succeeded.
 */
package com.quavorix.docscanner.sdk.ui

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.PointF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment

import com.quavorix.docscanner.sdk.R
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.interfaces.ICroppedImageReadyListener
import com.quavorix.docscanner.sdk.libraries.OpenCvHelper
import com.quavorix.docscanner.sdk.libraries.PolygonView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import org.opencv.core.MatOfPoint2f

import app.adapter.refresh.EdgePointsTask
import app.adapter.refresh.PolygonPointsConsumer

class ImageEditFragment : Fragment() {
    /**
     * Full-size image kept after decoding and rotation; crop coordinates are scaled up to it.
     */
    private var bitmap: Bitmap? = null
    private lateinit var compositeDisposable: CompositeDisposable
    internal lateinit var imageView: ImageView
    internal lateinit var polygonView: PolygonView
    private lateinit var progressBar: ContentLoadingProgressBar
    private var rotationAngle = 0F
    /**
     * Set only after a successful decode; rotateImage and getCroppedImage check it together with
     * bitmap.
     */
    internal var imageLoaded = false
    /**
     * Target size read in onCreate; used both to scale the shown bitmap and to bound detected
     * corners.
     */
    internal var height: Int = 0
    internal var width: Int = 0
    private val logTag: String = "ImageEditFragment"

    companion object {
        @JvmStatic
        fun newInstance() = ImageEditFragment().apply {
            arguments = Bundle()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Made before any view exists, so every method that queues background work relies on
        // onCreate having run.
        compositeDisposable = CompositeDisposable()
        width = arguments?.get("Width") as Int
        height = arguments?.get("Height") as Int
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_image_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        imageView = view.findViewById(R.id.imageView)
        polygonView = view.findViewById(R.id.polygonView)
        progressBar = view.findViewById(R.id.progressBar)
    }

    /**
     * Needs onViewCreated to have run, since it touches polygonView and imageView; the old bitmap
     * is dropped so a failed decode cannot fall back to it.
     */
    fun loadImage(file: String){
        arguments?.putString("image_file", file)
        bitmap = null
        polygonView.visibility = View.GONE
        imageView.visibility = View.GONE
        decodeImage()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The first decode for a new view uses whatever image_file the arguments already hold.
        decodeImage()
    }

    private fun decodeImage() {
        //Show progress bar in the view till bitmap is decoded
        showProgressBar()
        compositeDisposable.add(
            Observable.fromCallable {
                try {
                    val imageFile  = arguments?.getString("image_file")
                    // Only a false flag treats image_file as a file path; true, or a missing
                    // bundle, parses it as a content Uri.
                    val fromGallery = arguments?.getBoolean("img_from_gallery", false)
                    if(fromGallery == false) {
                        bitmap = BitmapHelper.decodeBitmap(imageFile!!)
                    } else {
                        val uri = Uri.parse(imageFile)
                        val contentResolver = activity?.contentResolver
                        contentResolver?.let {
                            // Below API 28 MediaStore.getBitmap is used; from 28 ImageDecoder,
                            // whose default result is immutable, so it goes through
                            // Utils.convertToMutable.
                            if (Build.VERSION.SDK_INT < 28) {
                                bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
                            } else {
                                val source = ImageDecoder.createSource(contentResolver, uri)
                                bitmap = ImageDecoder.decodeBitmap(source)
                                if (bitmap != null) {
                                    bitmap = Utils.convertToMutable(bitmap!!, requireContext())
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Failures are only logged; the null check below turns them into a failed
                    // result.
                    e.message?.let { Log.e("Exception", it) }
                }
                if (bitmap != null) {
                    // Landscape images are turned to portrait before scaling, e.g. 4000x3000
                    // becomes 3000x4000, and the rotated image replaces bitmap so later crops use
                    // it.
                    if (bitmap!!.width > bitmap!!.height) {
                        bitmap = BitmapHelper.rotateBitmap(bitmap!!, 90F)
                    }
                    val scaledBitmap = BitmapHelper.scaleBitmap(bitmap!!, width, height)
                    Pair (true, scaledBitmap)
                } else {
                    Pair (false, null)
                }
            }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { (isSuccessful, tempBitmap) ->
                    if(isSuccessful && tempBitmap != null) {
                        // The progress bar stays visible here because initializeCropping starts
                        // another background step.
                        initializeCropping(tempBitmap)
                        imageLoaded = true
                    } else {
                        hideProgressBar()
                        Toast.makeText(requireContext(), requireContext().getString(R.string.error_import_msg), Toast.LENGTH_SHORT).show()
                    }
                }
        )
    }

    private fun initializeCropping(scaledBitmap: Bitmap) {
        imageView.setImageBitmap(scaledBitmap)
        imageView.visibility = View.VISIBLE
        showProgressBar()
        //Find the edges in the image and draw polygon view on those edges
        val autoEdgeDetection = arguments?.getBoolean("auto_edge_detection", true)
        try {
            // The EdgePointsTask callable runs on an io thread and its result goes to
            // PolygonPointsConsumer on the main thread; both get this fragment and the same scaled
            // bitmap.
            compositeDisposable.add(
                Observable.fromCallable(
                    EdgePointsTask(
                        this,
                        autoEdgeDetection,
                        scaledBitmap)
                ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(PolygonPointsConsumer(this, scaledBitmap))
            )
        } catch (e: Exception) {
            e.message?.let { Log.e("Exception", it) }
        }
    }

    // Detected corners, kept inside the view bounds; falls back to default points if the shape is invalid
    internal fun getEdgePoints(tempBitmap: Bitmap): Map<Int, PointF> {
        // A null result becomes an empty matrix, so the loop adds no points and isValidShape
        // decides whether the defaults are used.
        val point2f = OpenCvHelper.getPointV2(tempBitmap) ?: MatOfPoint2f()
        val points = point2f.toArray()
        val pointFs = ArrayList<PointF>()
        // Each corner is clamped to x in [20, width-50] and y in [70, height-50]; with width 1080
        // and height 1920, (5, 2000) becomes (20, 1870).
        val maxX = width - 50
        val maxY = height - 50
        for (point in points) {
            var x = point.x.toFloat()
            var y = point.y.toFloat()
            if (x <= 20) {
                x = 20F
            }
            if (y <= 70) {
                y = 70F
            }
            if (x >= maxX) {
                x = maxX.toFloat()
            }
            if (y >= maxY) {
                y = maxY.toFloat()
            }
            pointFs.add(PointF(x, y))
        }
        var orderedPoints: Map<Int, PointF> = polygonView.getOrderedPoints(pointFs)
        if (!polygonView.isValidShape(orderedPoints)) {
            orderedPoints = getDefaultPoints(tempBitmap)
        }
        return orderedPoints
    }

    fun showProgressBar() {
        progressBar.visibility = View.VISIBLE
    }

    internal fun hideProgressBar() {
        progressBar.visibility = View.GONE
    }

    /**
     * Builds a rectangle inset 50 px left and right and 100 px top and bottom: for a 1000x1400
     * bitmap keys 0 to 3 map to (50,100), (950,100), (50,1300) and (950,1300).
     */
    fun getDefaultPoints(tempBitmap: Bitmap) :Map<Int, PointF> {
        val point1 = PointF(50F, 100F)
        val point2 = PointF(point1.x + (tempBitmap.width - point1.x * 2), point1.y)
        val point3 = PointF(point1.x, point1.y + (tempBitmap.height - point1.y * 2))
        val point4 = PointF(point2.x,point3.y)
        return mapOf(0 to point1, 1 to point2, 2 to point3, 3 to point4)
    }

    fun rotateImage(angle: Float) {
        if (imageLoaded && bitmap != null) {
            //Show progress bar in the view till bitmap is rotated
            showProgressBar()
            rotationAngle += angle
            polygonView.visibility = View.GONE
            compositeDisposable.add(
                Observable.fromCallable {
                    // The stored bitmap is rotated again on each call, so angles add up: two 90
                    // degree calls give a 180 degree turn, and edge detection reruns on the new
                    // scaled copy.
                    this.bitmap = BitmapHelper.rotateBitmap(bitmap!!, angle)
                    BitmapHelper.scaleBitmap(bitmap!!, width, height)
                }.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { scaledBitmap ->
                        //Find the edges in the image and draw polygon view on those edges
                        initializeCropping(scaledBitmap)
                    }
            )
        }
    }

    fun getCroppedImage(croppedImgListener: ICroppedImageReadyListener) {
        if (imageLoaded && bitmap != null) {
            //Show progress bar in the view till bitmap is cropped
            showProgressBar()
            compositeDisposable.add(
                Observable.fromCallable {
                    val bmp = bitmap!!
                    try {
                        val points = polygonView.getPoints()
                        //Calculation to get original points corresponding to bitmap in PolygonView
                        val xRatio = bmp.width.toFloat() / imageView.width
                        val yRatio = bmp.height.toFloat() / imageView.height
                        // Corners are read by keys 0 to 3, the same keys getDefaultPoints uses; a
                        // missing key throws and is caught below.
                        val x1 = points[0]!!.x * xRatio
                        val x2 = points[1]!!.x * xRatio
                        val x3 = points[2]!!.x * xRatio
                        val x4 = points[3]!!.x * xRatio
                        val y1 = points[0]!!.y * yRatio
                        val y2 = points[1]!!.y * yRatio
                        val y3 = points[2]!!.y * yRatio
                        val y4 = points[3]!!.y * yRatio
                        val scannedBitmap = OpenCvHelper.getScannedBitmap(bmp, x1, y1, x2, y2, x3, y3, x4, y4)
                        Pair (true, scannedBitmap)
                    } catch (e: Exception) {
                        // Any failure, from missing points or from OpenCvHelper, yields false, so
                        // the progress bar is hidden but the listener is not called.
                        Log.e(logTag, " Get cropped image failed " + e.message)
                        Pair (false, null)
                    }
                }.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { (isSuccessful, scannedBitmap) ->
                        hideProgressBar()
                        if(isSuccessful){
                            croppedImgListener.onCroppedImageReady(scannedBitmap)
                        }
                    }
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Subscriptions are disposed so pending results do not touch views after they are gone;
        // the container stays usable for the next view, which decodes the image again.
        bitmap?.recycle()
        // Nulling after recycle makes rotateImage and getCroppedImage skip their work until the
        // next decode sets bitmap again.
        bitmap = null
        compositeDisposable.clear()
    }
}
