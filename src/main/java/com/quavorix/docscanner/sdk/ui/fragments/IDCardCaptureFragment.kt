/*
 * Captures the front and then the back of an ID card inside an on-screen card frame.
 * onActivityCreated sizes the frame from the screen width, and modifyCapturedImageIfAny crops each
 * shot to that frame. onImageCaptured stores the front at index 0 and the back at index 1, then
 * switches side to BACK after the first page. The list reaches captureListener only once a back
 * page is stored. A Handler hides the hint texts five seconds after start or after each capture,
 * and onDestroyView drops any pending hide.
 */
package com.quavorix.docscanner.sdk.ui.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.quavorix.docscanner.sdk.R
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.ui.BitmapHelper
import com.quavorix.docscanner.sdk.ui.view.GridLinesLayout
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView
import java.io.File
import kotlin.math.ceil

class IDCardCaptureFragment : BaseCameraCaptureFragment() {
    override lateinit var camera: CameraView
    override lateinit var focusView: FocusView
    override lateinit var gridLines: GridLinesLayout
    private lateinit var pageInfo: TextView
    private lateinit var msg: TextView
    lateinit var rect: View
    /**
     * Handler() uses the looper of the thread that creates the fragment, and the hide runnable
     * touches views through it.
     */
    private val handler = Handler()

    private enum class CaptureSide {
        FRONT,
        BACK
    }

    /**
     * Starts at FRONT and is set to BACK after the first stored page; no method here resets it.
     */
    private var side = CaptureSide.FRONT

    override val capturedFiles: ArrayList<String> = arrayListOf()

    override fun getControlFragment(): Fragment = this

    override fun onBackPressed(): Boolean {
        // With only the front captured, this delivers that one-page list to the listener and
        // returns false; with zero or two pages it returns true.
        if (capturedFiles.size == 1) {
            captureListener?.onImageCaptured(capturedFiles)
        } else return true
        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_i_d_card_capture, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        camera = view.findViewById(R.id.camera)
        focusView = view.findViewById(R.id.focusView)
        pageInfo = view.findViewById(R.id.pageInfo)
        rect = view.findViewById(R.id.rectangle)
        gridLines = view.findViewById(R.id.grid)
        msg = view.findViewById(R.id.msg)
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        val dm = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(dm)
        // Card frame takes 70% of the screen width, with the card's aspect ratio
        val width = dm.widthPixels
        // Example: a screen 1080 px wide gives 1080 - 324 = 756 px, and 756 * 1.57 = 1186.92,
        // which is truncated to 1186 px high.
        val widthRect = width - 2 * (width * .15)
        val heightRect = widthRect * 1.57
        val lp = FrameLayout.LayoutParams(widthRect.toInt(), heightRect.toInt())
        lp.gravity = Gravity.CENTER
        rect.layoutParams = lp
        super.onActivityCreated(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        handler.postDelayed(msgHideRunnable, 5000L)
    }

    var msgHideRunnable = object : Runnable {
        override fun run() {
            msg.visibility = View.GONE
            pageInfo.visibility = View.GONE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping every queued post of msgHideRunnable keeps it from running against views that
        // are being torn down.
        handler.removeCallbacks(msgHideRunnable)
    }

    override fun getImageSaveFileName(): String {
        val timeStamp: String = simpleDateFormat.format(System.currentTimeMillis())
        // Unlike the document fragment, there is no application-context fallback; without a
        // context the path points into a temp folder under external storage, and this method does
        // not create that folder.
        val ctx = context ?: captureListener?.uiContext
        if (ctx != null) {
            val f = Utils.getTempFolder(ctx)
            if (!f.exists()) f.mkdirs()
            // The prefix comes from the current side, giving for example FRONT_<timestamp>.jpg.
            return File(f, "${side.name}_${timeStamp}.jpg").absolutePath
        } else {
            val storageDir: String = Environment.getExternalStorageDirectory().absolutePath
            return "$storageDir/temp/${side.name}_${timeStamp}.jpg"
        }
    }

    // Scales the capture to the preview size and crops it to the on-screen card frame
    override fun modifyCapturedImageIfAny(bitmap: Bitmap): Bitmap {
        val bt = BitmapHelper.scaleBitmap(bitmap, focusView.width, focusView.height)
        // The input bitmap is recycled right after scaling, so callers must not use it afterwards.
        bitmap.recycle()
        // x and y give bitmap pixels per view pixel; they are 1.0 when the scaled bitmap matches
        // the focus view exactly.
        val x = bt.width.toFloat() / focusView.width
        val y = bt.height.toFloat() / focusView.height

        val left = rect.left
        // The frame's top is measured from the focus view's top, while its left is used as it
        // stands.
        val top = rect.top - focusView.top

        val startX = left * x
        val startY = top * y
        // The frame's size is mapped to bitmap pixels like its start.
        var width = (rect.width * x).toInt()
        var height = rect.width * 1.57 * y

        // Clamping keeps the crop inside the bitmap. Example: with x = y = 1, a 1000x1500 bitmap,
        // left 122, top 100 and frame width 756, height is 1186.92. Since 100 + 1186.92 stays
        // under 1500, no clamping happens, and ceil gives a 756x1187 crop at (122, 100).
        if (bt.height < height + startY) {
            height = bt.height - startY.toDouble()
        }
        if (bt.width < width + startX) {
            width = (bt.width - startX).toInt()
        }

        val croppedBitmap = Bitmap.createBitmap(bt, startX.toInt(), startY.toInt(), width, ceil(height).toInt())
        // Only the cropped result is returned; the scaled intermediate is recycled.
        bt.recycle()
        return croppedBitmap
    }

    override fun onImageCaptured(fileName: String) {
        // Front page goes to index 0, back page to index 1
        capturedFiles.add(side.ordinal, fileName)
        val ctx = context ?: captureListener?.uiContext
        ctx?.let {
            // After any capture, the hint switches to the back-page text.
            pageInfo.text = it.getText(R.string.back_page)
        }
        if (side == CaptureSide.BACK) {
            // The listener is called only once the back page is stored, so that call normally
            // carries both pages.
            captureListener?.onImageCaptured(capturedFiles)
        }
        side = CaptureSide.BACK
        msg.visibility = View.VISIBLE
        pageInfo.visibility = View.VISIBLE

        // Showing the hints again and re-posting the hide keeps them visible for another five
        // seconds after each capture.
        handler.postDelayed(msgHideRunnable, 5000L)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // An OK result with an "output" path is stored like a camera capture for the current side,
        // whatever the request code.
        val cropped = data?.getStringExtra("output")
        if (resultCode == Activity.RESULT_OK && cropped != null) {
            onImageCaptured(cropped)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        @JvmStatic
        fun newInstance() = IDCardCaptureFragment()
    }
}
