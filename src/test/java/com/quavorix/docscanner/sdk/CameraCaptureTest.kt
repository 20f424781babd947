/*
 * Drives the SDK camera screen under Robolectric, from a host activity's call through capture to
 * the result handed back. scene writes the picture for the camera, open starts the screen from the
 * host's request and waits for the camera's flash modes, capture clicks the shutter and runs the
 * looper until a condition holds, and finishToHost passes the finishing screen's result to the
 * host and reads the paths it received. request and controller hold the latest opening, so these
 * helpers act on the screen most recently opened.
 */
package com.quavorix.docscanner.sdk

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.quavorix.docscanner.sdk.config.CameraConfig
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.interfaces.ISdkInitCallback
import com.quavorix.docscanner.sdk.ui.activity.CameraControlActivity
import com.quavorix.docscanner.sdk.ui.activity.CapturePreviewActivity
import com.quavorix.docscanner.sdk.ui.fragments.BaseCameraCaptureFragment
import com.quavorix.docscanner.sdk.ui.fragments.Camera
import com.quavorix.docscanner.sdk.ui.fragments.IDCardCaptureFragment
import com.quavorix.docscanner.sdk.v1.InputImagePicker
import io.fotoapparat.Fotoapparat
import io.fotoapparat.parameter.Flash
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream

/** Sets the SDK up and opens a host holding the camera and storage permissions, as an app does. */
fun startHost(): HostActivity {
    // Granted before the host is built, so screens it starts find the permissions already held.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    initSdk()
    return Robolectric.buildActivity(HostActivity::class.java).setup().get()
}

/** Hands a finished screen's result to the activity that started it for [request], as the system does. */
fun returnResult(to: Activity, request: ShadowActivity.IntentForResult, from: Activity) {
    // Only a screen that has called finish has a result to return, so the hand-over is refused
    // otherwise.
    assertTrue(from.isFinishing)
    // receiveResult matches the request's intent to find its request code, then delivers the code
    // and data the screen set.
    shadowOf(to).receiveResult(request.intent, shadowOf(from).resultCode, shadowOf(from).resultIntent)
}

@RunWith(RobolectricTestRunner::class)
class CameraCaptureTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var host: HostActivity
    private lateinit var request: ShadowActivity.IntentForResult
    private lateinit var controller: ActivityController<CameraControlActivity>
    /**
     * The latest camera made, so after a second open it refers to the new screen's camera; it
     * throws before any camera exists.
     */
    private val camera get() = Fotoapparat.lastCreated!!

    @Before
    fun setUp() {
        host = startHost()
        // A class-level value, reset so each test starts with no exposure correction.
        Camera.currentExposureCorrVal = 0
        scene(null)
    }

    /**
     * The stand-in camera's picture: a 640x940 page (the 320x470 screen's shape), or a card under [card] (picture px)
     * on a 320 px wide picture; at the card frame view's own 320x470 size the ID card capture scales it by 1.
     */
    private fun scene(card: Rect?, height: Int = 470) {
        // With no card, the page from drawPage at 640x940; with a card, a dark grey picture 320
        // wide and height high with the card filled blue.
        val bitmap = if (card == null) drawPage(640, 940) else Bitmap.createBitmap(320, height, Bitmap.Config.ARGB_8888).apply {
            Canvas(this).apply { drawColor(Color.DKGRAY); drawRect(card, Paint().apply { color = Color.BLUE }) }
        }
        // Saved as scene.jpg in the cache, its path set in the camera.stub.image system property.
        System.setProperty("camera.stub.image", bitmap.saveTo(File(app.cacheDir, "scene.jpg")))
    }

    /** Runs the host's call and opens the camera screen it starts, once the camera reports its capabilities. */
    private fun open(call: (Activity) -> Unit): CameraControlActivity {
        call(host)
        // Takes the started request off the queue, so each open reads the one its own call made.
        request = shadowOf(host).nextStartedActivityForResult
        controller = Robolectric.buildActivity(CameraControlActivity::class.java, request.intent).setup()
        val cam = controller.get()
        // Flash modes are known only once the camera has started, so tests wait for them before
        // acting.
        idleUntil { controls(cam).flashModes != null }
        return cam
    }

    private fun controls(cam: CameraControlActivity) = cam.iCameraControl as BaseCameraCaptureFragment

    private fun capture(cam: CameraControlActivity, done: () -> Boolean) {
        cam.findViewById<View>(R.id.capture).performClick()
        idleUntil(condition = done)
    }

    private fun finishToHost(cam: Activity): ArrayList<String>? {
        // Cleared first, so what is read afterwards comes only from this result and null means
        // none was carried.
        host.images = null
        returnResult(host, request, cam)
        return host.images
    }

    private fun visibility(cam: Activity, id: Int) = cam.findViewById<View>(id).visibility

    @Test
    fun documentPagesAreSavedUprightAndNextReturnsThemAll() {
        val cam = open { InputImagePicker.fromCamera(it) }
        val pages = controls(cam).capturedFiles
        // The default config shows the grid and the gallery button.
        assertEquals(View.VISIBLE, visibility(cam, R.id.grid))
        assertEquals(View.VISIBLE, visibility(cam, R.id.gallery))
        capture(cam) { pages.size == 1 }
        capture(cam) { pages.size == 2 }
        assertEquals("2", cam.findViewById<TextView>(R.id.captureCount).text.toString())
        assertEquals(View.VISIBLE, visibility(cam, R.id.nxtImg))
        screenshot(cam, "camera_document")
        pages.forEachIndexed { i, path ->
            assertEquals(Utils.getTempFolder(app), File(path).parentFile)
            // Names carry the capture order: the first page matches page_0_ followed by digits or
            // dashes and .jpg.
            assertTrue(path, File(path).name.matches(Regex("page_${i}_[-0-9]+\\.jpg")))
            val page = BitmapFactory.decodeFile(path)
            // Same size as the 640x940 scene, so the page was neither turned nor scaled; a turned
            // page would read 940x640.
            assertEquals(640 to 940, page.width to page.height)
        }
        cam.findViewById<View>(R.id.nxtImg).performClick()
        assertEquals(pages, finishToHost(cam))
    }

    @Test
    fun backClosesWithoutPagesAndAsksBeforeDiscardingThem() {
        var cam = open { InputImagePicker.fromCamera(it) }
        // With no pages, back closes at once without a dialog and returns no paths.
        cam.onBackPressed()
        assertNull(finishToHost(cam))

        cam = open { InputImagePicker.fromCamera(it) }
        capture(cam) { controls(cam).capturedFiles.size == 1 }
        val page = File(controls(cam).capturedFiles[0])
        fun answer(button: Int) {
            cam.onBackPressed()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(cam.getString(R.string.msg_save_image), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            dialog.getButton(button).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(cam.isFinishing)
        assertTrue(page.exists())
        answer(DialogInterface.BUTTON_POSITIVE)
        // Yes removes the page's whole folder, not just the file, and returns no paths.
        assertFalse(page.parentFile!!.exists())
        assertNull(finishToHost(cam))
    }

    @Test
    fun singleImageModeReturnsTheFirstCaptureAlsoWhenTheScreenIsMadeAgain() {
        open { InputImagePicker.fromCamera(it, 7, CameraConfig().apply { singleImageMode = true }) }
        assertEquals(7, request.requestCode)
        // made again, as on a turn of the device: the camera it restored is the only one, and captures
        val cam = controller.recreate().get()
        // Exactly one fragment: the restored camera is reused, not joined by a newly added one.
        assertEquals(1, cam.supportFragmentManager.fragments.size)
        idleUntil { controls(cam).flashModes != null }
        // In single image mode the first capture closes the screen.
        capture(cam) { cam.isFinishing }
        assertEquals(1, finishToHost(cam)!!.size)
    }

    @Test
    fun capturePreviewKeepsThePageOnOkAndDeletesItOnRetryAndBack() {
        val cam = open { InputImagePicker.fromCamera(it, CameraConfig().apply { showCapturePreview = true }) }
        var kept: String? = null
        // 0 stands for pressing back instead of a button.
        for (answer in listOf(R.id.ok, R.id.retry, 0)) {
            // peek leaves the request queued so the next line can take it.
            capture(cam) { shadowOf(cam).peekNextStartedActivityForResult() != null }
            val shown = shadowOf(cam).nextStartedActivityForResult
            val file = File(shown.intent.getStringExtra("output")!!)
            val preview = Robolectric.buildActivity(CapturePreviewActivity::class.java, shown.intent).setup().get()
            if (answer == R.id.ok) {
                // The image loads later; waiting keeps the screenshot from being blank.
                idleUntil { preview.findViewById<ImageView>(R.id.imageView).drawable != null }
                screenshot(preview, "capture_preview")
                preview.findViewById<View>(answer).performClick()
            } else if (answer == R.id.retry) preview.findViewById<View>(answer).performClick() else preview.onBackPressed()
            returnResult(cam, shown, preview)
            assertEquals(answer == R.id.ok, file.exists())
            if (answer == R.id.ok) kept = file.path
            // After all three rounds the list still holds only the page kept by OK.
            assertEquals(listOf(kept), controls(cam).capturedFiles)
        }
        assertEquals("1", cam.findViewById<TextView>(R.id.captureCount).text.toString())
    }

    @Test
    fun idCardFrontThenBackAreEachCutToTheCardFrame() {
        // the frame: 70% of the 320 px width, 1.57 times as high, in the middle of the 320x470 screen
        val frame = Rect(48, 59, 272, 410)
        scene(frame)
        var cam = open { InputImagePicker.captureIdCardFromCamera(it, 5) }
        val card = (controls(cam) as IDCardCaptureFragment).rect
        // card is copied into a Rect so the four edges are compared by Rect equality.
        assertEquals(frame, Rect(card.left, card.top, card.right, card.bottom))
        screenshot(cam, "camera_id_card")
        capture(cam) { controls(cam).capturedFiles.size == 1 }
        assertEquals(cam.getString(R.string.back_page), cam.findViewById<TextView>(R.id.pageInfo).text.toString())
        // the back's picture twice as high: scaled by half to fit the frame view, the frame is cut at half its width
        scene(Rect(48, 118, 272, 821), 940)
        capture(cam) { cam.isFinishing }
        val sides = finishToHost(cam)!!
        assertEquals(listOf("FRONT", "BACK"), sides.map { File(it).name.substringBefore('_') })
        for ((side, width) in sides.zip(listOf(frame.width(), frame.width() / 2))) {
            val cut = BitmapFactory.decodeFile(side)
            // Front is 224 wide and back 112; both within one pixel of the frame's 351 height.
            assertTrue("${cut.width}x${cut.height}", cut.width == width && cut.height in frame.height() - 1..frame.height() + 1)
            for ((x, y) in listOf(3 to 3, cut.width - 4 to cut.height - 4, cut.width / 2 to cut.height / 2)) {
                // Points 3 or 4 px inside two corners and the centre must be blue, so the cut lies
                // within the blue card with no grey border left.
                assertTrue("$side at $x,$y", Color.blue(cut.getPixel(x, y)) > 200 && Color.red(cut.getPixel(x, y)) < 60)
            }
        }
        cam = open { InputImagePicker.captureIdCardFromCamera(it, 5) }
        capture(cam) { controls(cam).capturedFiles.size == 1 }
        val front = controls(cam).capturedFiles
        cam.onBackPressed()
        // Back after the front alone returns that single side without asking.
        assertEquals(front, finishToHost(cam))
    }

    @Test
    fun flashChoiceIsSetOnTheCameraStoredAndRestoredOnTheNextOpening() {
        var cam = open { InputImagePicker.fromCamera(it) }
        val popupFlash = { expected: Int ->
            cam.findViewById<View>(R.id.flash).performClick()
            val popup = shadowOf(app).latestPopupWindow
            assertEquals(expected, popup.contentView.findViewById<RadioGroup>(R.id.flasGrp).checkedRadioButtonId)
            popup
        }
        // Blue channel at (20,20) of the flash icon's bitmap, used only to tell one icon from
        // another.
        val icon = { Color.blue((cam.findViewById<ImageView>(R.id.flash).drawable as BitmapDrawable).bitmap.getPixel(20, 20)) }
        val popup = popupFlash(R.id.off)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val shot = screenshot(cam, "camera_flash")
        val at = IntArray(2).also { popup.contentView.getLocationOnScreen(it) }
        // The popup has its own window, so its content is drawn onto the shot at its position on
        // screen.
        Canvas(shot).apply { translate(at[0].toFloat(), at[1].toFloat()); popup.contentView.draw(this) }
        FileOutputStream("target/screens/flash_popup.png").use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val offIcon = icon()
        popup.contentView.findViewById<View>(R.id.on).performClick()
        assertFalse(popup.isShowing)
        assertEquals(Flash.On, camera.flashMode)
        assertTrue(offIcon != icon())
        cam.finish()

        cam = open { InputImagePicker.fromCamera(it) }
        // Read from the new screen's camera: the choice was kept across the finish.
        assertEquals(Flash.On, camera.flashMode)
        assertTrue(offIcon != icon())
        popupFlash(R.id.on)
    }

    /** Two fingers on a line, [from] px apart, spreading to [to] px. */
    private fun pinch(view: View, from: Float, to: Float) {
        val props = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        var t = 0L
        // Finger 0 sits at 160 - span/2 and finger 1 at 160 + span/2, both at y 200; a span of 180
        // puts them at 70 and 250.
        fun send(action: Int, fingers: Int, span: Float) = view.dispatchTouchEvent(MotionEvent.obtain(0, t++ * 10, action, fingers, props,
            Array(fingers) { MotionEvent.PointerCoords().apply { x = 160 + (it * 2 - 1) * span / 2; y = 200f } }, 0, 0, 1f, 1f, 0, 0, 0, 0))
        // Pointer index 1 shifted into the action, so the second finger is the one going down or
        // up.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        send(MotionEvent.ACTION_DOWN, 1, from)
        send(MotionEvent.ACTION_POINTER_DOWN or second, 2, from)
        for (k in 1..10) send(MotionEvent.ACTION_MOVE, 2, from + (to - from) * k / 10)
        send(MotionEvent.ACTION_POINTER_UP or second, 2, to)
        send(MotionEvent.ACTION_UP, 1, to)
    }

    /** One finger moving up by [dy] px. */
    private fun drag(view: View, dy: Float) {
        var t = 0L
        fun send(action: Int, y: Float) = view.dispatchTouchEvent(MotionEvent.obtain(0, t++ * 10, action, 160f, y, 0))
        // Starts at y 400 and moves up by dy in ten steps, event times 10 ms apart; a negative dy
        // moves down.
        send(MotionEvent.ACTION_DOWN, 400f)
        for (k in 1..10) send(MotionEvent.ACTION_MOVE, 400 - dy * k / 10)
        send(MotionEvent.ACTION_UP, 400 - dy)
    }

    @Test
    fun pinchZoomsAndDragMovesExposureWithinTheCameraRangeUnlessTheConfigTurnsThemOff() {
        var cam = open { InputImagePicker.fromCamera(it) }
        pinch(controls(cam).focusView, 180f, 240f)
        val zoom = camera.zoomLevel
        // A 60 px spread zooms part-way: above 0.1 and at most 1.
        assertTrue("$zoom", zoom > 0.1f && zoom <= 1f)
        pinch(controls(cam).focusView, 180f, 600f)
        assertTrue("${camera.zoomLevel}", camera.zoomLevel > zoom && camera.zoomLevel <= 1f)
        drag(controls(cam).focusView, 200f)
        // 200 px up drives exposure to 12; the 20 px drag down then brings it back into 0..11.
        assertEquals(12, camera.exposureCompensation)
        drag(controls(cam).focusView, -20f)
        assertTrue("${camera.exposureCompensation}", camera.exposureCompensation!! in 0..11)
        cam.finish()

        // Reset so the next opening starts from zero exposure.
        Camera.currentExposureCorrVal = 0
        val config = CameraConfig().apply { enableZoom = false; showGrid = false; showGalleryIcon = false }
        cam = open { InputImagePicker.fromCamera(it, config) }
        assertEquals(View.GONE, visibility(cam, R.id.grid))
        assertEquals(View.GONE, visibility(cam, R.id.gallery))
        pinch(controls(cam).focusView, 180f, 240f)
        assertEquals(0f, camera.zoomLevel)
        drag(controls(cam).focusView, 30f)
        assertTrue("${camera.exposureCompensation}", camera.exposureCompensation!! > 0)
        cam.finish()

        // config is changed in place, so zoom, grid and gallery stay off here too.
        cam = open { InputImagePicker.fromCamera(it, config.apply { exposureCorrection = false }) }
        drag(controls(cam).focusView, 30f)
        assertEquals(0, camera.exposureCompensation)
    }
}
