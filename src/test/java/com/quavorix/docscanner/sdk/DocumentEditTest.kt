package com.quavorix.docscanner.sdk

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.quavorix.customview.ColorControllerView
import com.quavorix.docscanner.sdk.config.CameraConfig
import com.quavorix.docscanner.sdk.config.ImageOverlayTextConfig
import com.quavorix.docscanner.sdk.enums.FilterType
import com.quavorix.docscanner.sdk.exception.SdkNotInitializedException
import com.quavorix.docscanner.sdk.helpers.FileReadyObserver
import com.quavorix.docscanner.sdk.helpers.ImageCacheObserver
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.interfaces.IDocumentReadyListener
import com.quavorix.docscanner.sdk.interfaces.ISdkInitCallback
import com.quavorix.docscanner.sdk.ui.ImageEditFragment
import com.quavorix.docscanner.sdk.ui.ImageFilterFragment
import com.quavorix.docscanner.sdk.ui.activity.CameraControlActivity
import com.quavorix.docscanner.sdk.ui.activity.ImageEditActivity
import com.quavorix.docscanner.sdk.v1.MobScannerActivityCreator.Builder
import com.quavorix.docscanner.sdk.v1.SDKInitializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import kotlin.math.abs

/** Runs the block as if MobScannerSDK.init had never been called. */
fun withoutInit(block: () -> Unit) {
    val field = SDKInitializer::class.java.getDeclaredField("initialized").apply { isAccessible = true }
    field.setBoolean(null, false)
    try { block() } finally { field.setBoolean(null, true) }
}

/** Pages as a camera sees them (see drawPage), one file per size. */
fun drawInputs(vararg sizes: Pair<Int, Int>): ArrayList<String> =
    sizes.mapIndexedTo(ArrayList()) { i, (w, h) -> drawPage(w, h).saveTo(File(RuntimeEnvironment.getApplication().cacheDir, "in/$i.jpg")) }

fun cropperIn(activity: AppCompatActivity) =
    activity.supportFragmentManager.findFragmentByTag(ImageEditFragment::class.java.name) as ImageEditFragment

fun filterIn(activity: AppCompatActivity) =
    activity.supportFragmentManager.findFragmentByTag(ImageFilterFragment::class.java.name) as ImageFilterFragment?

/** Waits for the crop frame and returns its corners. */
fun awaitFrame(activity: AppCompatActivity): Map<Int, PointF> {
    idleUntil { cropperIn(activity).polygonView.visibility == View.VISIBLE }
    return cropperIn(activity).polygonView.points
}

/** Waits for the filter screen with its thumbnails drawn, told by the preload that they are cached. */
fun awaitFilterScreen(activity: AppCompatActivity): View {
    idleUntil {
        val filter = filterIn(activity)?.takeIf { it.view != null } ?: return@idleUntil false
        val item = filter.requireView().findViewById<RecyclerView>(R.id.colorPalletPreview).findViewHolderForAdapterPosition(0)
        ViewModelProvider(filter).get(ImageCacheObserver::class.java).observer.value == true &&
            item?.itemView?.findViewById<ImageView>(R.id.thumbnail)?.drawable != null
    }
    return filterIn(activity)!!.requireView()
}

fun Bitmap.isRed(x: Int, y: Int) = getPixel(x, y).let { Color.red(it) > 180 && Color.green(it) < 90 && Color.blue(it) < 90 }

fun near(p: PointF?, x: Int, y: Int) = abs(p!!.x - x) < 3 && abs(p.y - y) < 3

@RunWith(RobolectricTestRunner::class)
class DocumentEditTest {
    private val hostController = Robolectric.buildActivity(HostActivity::class.java).setup()
    private val host = hostController.get()
    private var result: List<File>? = null
    private var cancelled = false
    private val listener = object : IDocumentReadyListener {
        override fun onDocumentReady(files: ArrayList<File>) { result = files }

        override fun onUserCancelled() { cancelled = true }
    }
    // The default corners, inset 50 and 100, of a page shown at 319x426
    private val insetCorners = mapOf(0 to PointF(50f, 100f), 1 to PointF(269f, 100f), 2 to PointF(50f, 326f), 3 to PointF(269f, 326f))

    @Before
    fun setUp() {
        initSdk()
        // another test class may have left its editor's last result in this sandbox
        FileReadyObserver.clean()
    }

    /** The host's call; the host is stopped under the editor, as Android does. */
    private fun open(builder: Builder): ActivityController<ImageEditActivity> {
        builder.with(host).observeForFinalDocument(host, listener).build().create()
        hostController.pause().stop()
        return Robolectric.buildActivity(ImageEditActivity::class.java, shadowOf(host).nextStartedActivity).setup()
    }

    /** The editor finishes; the host comes back before the editor is destroyed, as on a device. */
    private fun ActivityController<ImageEditActivity>.finishes() {
        idleUntil { get().isFinishing }
        assertTrue(result == null && !cancelled)
        hostController.restart().resume()
        destroy()
    }

    private fun clickDialog(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun View.drag(from: PointF, to: PointF) {
        val pad = resources.getDimension(R.dimen.scanPadding)
        for ((action, p) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)) {
            dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.x + pad, p.y + pad, 0))
        }
    }

    @Test
    fun twoPagesCroppedFilteredAndDeliveredWithOverlayText() {
        val inputs = drawInputs(600 to 800, 800 to 600)
        val out = File(host.filesDir, "document")
        val overlay = ImageOverlayTextConfig().apply { overlayText = "SCANNED"; textSize = 30 }
        val editor = open(Builder().setInputFiles(inputs).setOutputDirectory(out.path).setImageTextOverlayConfig(overlay))
        val activity = editor.get()
        // Page 1 (600x800 shown at 319x426): the frame on the detected page, its top kept below y 70
        val frame = awaitFrame(activity)
        assertEquals("1 of 2", activity.findViewById<TextView>(R.id.pageCount).text)
        assertTrue("$frame", near(frame[0], 64, 70) && near(frame[3], 255, 362))
        screenshot(activity, "doc_crop")
        activity.findViewById<View>(R.id.fabDone).performClick()
        var filter = awaitFilterScreen(activity)
        assertEquals(FilterType.AUTO, filterIn(activity)!!.imagePreviewAdapter!!.selectedPreviewFilter)
        screenshot(activity, "doc_filter")
        // Colour controls in place of the list; brightness up; close returns to the list
        filter.findViewById<View>(R.id.colorControlIcon).performClick()
        val controls = filter.findViewById<ColorControllerView>(R.id.color_control)
        controls.brightness.progress = 200
        screenshot(activity, "doc_colors")
        filter.findViewById<View>(R.id.imgClose).performClick()
        assertEquals(View.GONE, controls.visibility)
        assertEquals(View.VISIBLE, filter.findViewById<View>(R.id.colorPalletPreview).visibility)
        filter.findViewById<View>(R.id.imgSave).performClick()
        // Page 2, landscape, turned upright; its top-left corner dragged out onto the background
        idleUntil { activity.findViewById<TextView>(R.id.pageCount).text == "2 of 2" && filterIn(activity) == null }
        val frame2 = awaitFrame(activity)
        (cropperIn(activity).imageView.drawable as BitmapDrawable).bitmap.let { assertTrue(it.height > it.width) }
        cropperIn(activity).polygonView.drag(frame2[0]!!, PointF(2f, 2f))
        assertEquals(PointF(2f, 2f), cropperIn(activity).polygonView.points[0])
        screenshot(activity, "doc_crop_dragged")
        activity.findViewById<View>(R.id.fabDone).performClick()
        filter = awaitFilterScreen(activity)
        filter.findViewById<RecyclerView>(R.id.colorPalletPreview).findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        assertEquals(FilterType.GREY_SCALE, filterIn(activity)!!.imagePreviewAdapter!!.selectedPreviewFilter)
        filter.findViewById<View>(R.id.imgSave).performClick()
        editor.finishes()

        assertEquals(out.listFiles()!!.sortedBy { it.name }, result)
        assertTrue(inputs.none { File(it).exists() })
        val pages = result!!.mapIndexed { i, f -> f.copyTo(File("target/screens/doc_page${i + 1}.jpg"), true); BitmapFactory.decodeFile(f.path) }
        pages.forEach { page -> assertTrue((page.width / 2 until page.width).any { x -> (page.height * 3 / 4 until page.height).any { page.isRed(x, it) } }) }
        // Page 1 brightened (+50) from the detected page: white where the page was light grey
        assertTrue(Color.red(pages[0].getPixel(8, 8)) > 250)
        // Page 2 grey; its dragged corner holds the dark background
        assertTrue(Color.red(pages[1].getPixel(4, 4)) < 100)
        pages[1].getPixel(pages[1].width / 2, pages[1].height / 3).let { assertTrue(abs(Color.red(it) - Color.blue(it)) < 8) }
    }

    @Test
    fun lastFilterPickedStaysShownCloseReturnsToCroppingAndBackAsksBeforeCancelling() {
        val inputs = drawInputs(600 to 800)
        val editor = open(Builder().setInputFiles(inputs).setDocumentAutoEdgeDetection(false))
        val activity = editor.get()
        assertEquals(insetCorners, awaitFrame(activity))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pageCount).visibility)
        // Two filters picked in quick succession: the one picked last stays shown
        activity.findViewById<View>(R.id.fabDone).performClick()
        val filter = awaitFilterScreen(activity)
        for (position in listOf(2, 0)) filterIn(activity)!!.onPreviewTemplateClicked(ImageFilterFragment.filterPreviews[position].filterType, position)
        val settled = System.currentTimeMillis() + 1500
        idleUntil { System.currentTimeMillis() > settled }
        assertSame(filterIn(activity)!!.originalBitmap, (filter.findViewById<ImageView>(R.id.imageView).drawable as BitmapDrawable).bitmap)
        // Close in the filter screen: back to cropping the same page, its crop file removed
        filter.findViewById<View>(R.id.imgClose).performClick()
        assertNull(filterIn(activity))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fabDone).visibility)
        assertEquals(0, File(activity.intent.getStringExtra("dir_name")!!).list()!!.size)
        // Back asks; No stays
        activity.onBackPressed()
        clickDialog(BUTTON_NEGATIVE)
        assertFalse(activity.isFinishing)
        // goBack asks; Yes deletes the inputs and the temp folder, and the host hears of the cancel
        val temp = Utils.getTempFolder(activity)
        activity.findViewById<View>(R.id.goBack).performClick()
        clickDialog(BUTTON_POSITIVE)
        editor.finishes()
        assertTrue(cancelled && result == null)
        assertFalse(File(inputs[0]).exists() || temp.exists())
        // Once the editor is gone nothing is held for the next observer
        cancelled = false
        Builder().observeForFinalDocument(host, listener)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(cancelled)
    }

    @Test
    fun rotateFindsTheCornersAgainAndRetakeReplacesThePage() {
        val editor = open(Builder().setInputFiles(drawInputs(600 to 800)))
        awaitFrame(editor.get())
        // Made again, as on a turn of the device: the editor works with the cropper it restored,
        // whose view, made again too (detached and attached), shows the page anew
        val activity = editor.recreate().get()
        remakeView(activity, cropperIn(activity))
        idleUntil { cropperIn(activity).imageView.drawable != null }
        awaitFrame(activity)
        // Turned right the page lies across the 320x240 image: its corners are found again
        activity.findViewById<View>(R.id.rotateRight).performClick()
        val turned = awaitFrame(activity)
        screenshot(activity, "doc_rotated")
        assertTrue("$turned", near(turned[0], 48, 70) && near(turned[3], 270, 192))
        // Retake: the SDK camera in single-image mode; its picture, with no document in it, replaces the page
        activity.findViewById<View>(R.id.retake).performClick()
        clickDialog(BUTTON_POSITIVE)
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CameraControlActivity::class.java.name, camera.intent.component!!.className)
        assertTrue(camera.intent.getParcelableExtra<CameraConfig>(CameraConfig::class.java.name)!!.isSingleImageMode)
        val picture = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 60, 60)) }
        val taken = picture.saveTo(File(activity.cacheDir, "retake.jpg"))
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra("files", arrayListOf(taken)))
        assertEquals(insetCorners, awaitFrame(activity))
        assertTrue((cropperIn(activity).imageView.drawable as BitmapDrawable).bitmap.isRed(100, 100))
    }

    @Test
    fun createRefusesWithoutInitContextOrFilesAndStartsANewTaskFromTheApplication() {
        val files = drawInputs(600 to 800)
        withoutInit {
            assertThrows(SdkNotInitializedException::class.java) { Builder().with(host).setInputFiles(files).build().create() }
        }
        val noContext = assertThrows(NullPointerException::class.java) { Builder().setInputFiles(files).build().create() }
        assertTrue(noContext.message!!.startsWith("Application context can not be NULL"))
        val noFiles = assertThrows(NullPointerException::class.java) { Builder().with(host).setInputFiles(ArrayList()).build().create() }
        assertTrue(noFiles.message!!.startsWith("Input files can not be NULL or empty"))
        assertNull(shadowOf(host).nextStartedActivity)
        // From the application context, as with() asks, the editor opens in a new task
        Builder().with(host.application).setInputFiles(files).build().create()
        assertTrue(shadowOf(host.application).nextStartedActivity.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
