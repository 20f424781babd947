/*
 * Covers the ID card flow from a host activity to the final file. CardHost asks the Builder for
 * the ID card editor with two input files and an overlay text, and records onDocumentReady and
 * onUserCancelled. openEditor draws the front and back cards and calls scan. It then launches the
 * editor from the intent the host started and waits until both page fragments show their corner
 * polygons. The first test edits one side's brightness and the other side's filter, then crops and
 * runs IdCardBuilderActivity for request 100. It checks that a single composed file reaches the
 * host's folder with the front grey, the back brightened and the overlay drawn. The second test
 * covers rotate, reset, remaking a page's view and close.
 */
package com.quavorix.docscanner.sdk

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.quavorix.docscanner.sdk.config.ImageOverlayTextConfig
import com.quavorix.docscanner.sdk.config.OverlayTextPosition
import com.quavorix.docscanner.sdk.helpers.FileReadyObserver
import com.quavorix.docscanner.sdk.interfaces.IDocumentReadyListener
import com.quavorix.docscanner.sdk.interfaces.ISdkInitCallback
import com.quavorix.docscanner.sdk.ui.activity.IdCardBuilderActivity
import com.quavorix.docscanner.sdk.ui.activity.IdCardEditorActivity
import com.quavorix.docscanner.sdk.ui.fragments.IdCardEditFragment
import com.quavorix.docscanner.sdk.v1.MobScannerActivityCreator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration
import kotlin.math.abs

/** The host app: opens the ID card editor through the SDK's Builder and keeps what it hears. */
class CardHost : AppCompatActivity(), IDocumentReadyListener {
    var document: ArrayList<File>? = null
    var cancelled = false

    fun scan(files: ArrayList<String>, outputDir: File?) = MobScannerActivityCreator.Builder()
        .with(this)
        .setInputFiles(files)
        .isInputFiledForIdCard(true)
        .setImageTextOverlayConfig(ImageOverlayTextConfig().apply {
            overlayText = "ID 0042"
            textPosition = OverlayTextPosition.TOP_LEFT
            topMargin = 40
            textSize = 28
        })
        .apply { outputDir?.let { setOutputDirectory(it.absolutePath) } }
        .observeForFinalDocument(this, this)
        .build().create()

    override fun onDocumentReady(files: ArrayList<File>) { document = files }

    override fun onUserCancelled() { cancelled = true }
}

/**
 * 360 dp at xhdpi is 720 px wide, which is the bound the rotate test checks for the turned page's
 * width.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class IdCardEditTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val front = Color.rgb(250, 215, 110)
    private val back = Color.rgb(110, 190, 235)

    @Before
    fun setUp() {
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        MobScannerSDK.init("key", "device", context, object : ISdkInitCallback {
            override fun onSdkInitialized() {}
        })
        FileReadyObserver.clean()
    }

    /** The host's call, up to the editor showing both cards (portrait, as captured) with corners. */
    private fun openEditor(outputDir: File?): Pair<CardHost, IdCardEditorActivity> {
        val host = Robolectric.buildActivity(CardHost::class.java).setup().get()
        val input = File(context.cacheDir, "cards")
        host.scan(arrayListOf(drawPage(400, 630, front).saveTo(File(input, "front.jpg")),
            drawPage(400, 630, back).saveTo(File(input, "back.jpg"))), outputDir)
        // The editor is built from the intent the host's scan call started, since Robolectric does
        // not launch it.
        val editor = Robolectric.buildActivity(IdCardEditorActivity::class.java,
            shadowOf(host).nextStartedActivity).setup().get()
        idleUntil { (0..1).all { editor.page(it).ready() } }
        return host to editor
    }

    private fun IdCardEditorActivity.page(i: Int) = pageEditFragmentAdapter.getFragment(i) as IdCardEditFragment

    /**
     * A page counts as ready once its polygon is shown and its progress bar is gone; a missing
     * view gives false.
     */
    private fun IdCardEditFragment.ready() = view?.findViewById<View>(R.id.polygonView)?.visibility == View.VISIBLE &&
            view?.findViewById<View>(R.id.progressBar)?.visibility == View.GONE

    /**
     * Advances the main looper 500 ms after the click, so posted work and short animations finish
     * before the next check.
     */
    private fun Activity.tap(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** A user's tap on the seek bar where it reads value. */
    private fun SeekBar.tapAt(value: Int) {
        // Maps the value onto the track between the paddings: for example, width 400, paddings 20
        // and max 300 put value 150 at 20 + 360 × 0.5 = 200.
        val x = paddingLeft + (width - paddingLeft - paddingRight) * value / max.toFloat()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A down then an up at the same point, both at time 0, as a single tap.
            dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, height / 2f, 0))
        }
    }

    /** Mean red, green and blue over the middle of the given rows. */
    private fun Bitmap.mean(fromY: Int, toY: Int): List<Int> {
        val px = IntArray(width / 2 * (toY - fromY))
        getPixels(px, 0, width / 2, width / 4, fromY, width / 2, toY - fromY)
        // Samples the middle half of the columns, so a width of 800 reads x 200 to 599. Shifts 16,
        // 8 and 0 take red, green and blue out of each ARGB int. The result is an integer mean per
        // channel.
        return listOf(16, 8, 0).map { s -> px.sumOf { (it shr s) and 0xFF } / px.size }
    }

    @Test
    fun bothSidesEditedCroppedAndComposedIntoOneFileInTheHostsFolder() {
        // the host's own folder, which already holds a card
        val outputDir = File(context.getExternalFilesDir(null), "MyCards").apply { mkdirs(); File(this, "older.jpg").writeText("") }
        val (host, editor) = openEditor(outputDir)
        assertEquals("1 of 2", editor.text(R.id.pageInfoTxt))
        val shown = editor.page(0).bitmap!!
        assertTrue("the card is turned landscape", shown.width > shown.height)
        screenshot(editor, "idcard-editor-page1-corners")

        // crop before page 2 was seen: the editor moves there and nothing is cropped
        editor.tap(R.id.crop)
        assertEquals(1, editor.viewPager.currentItem)
        assertEquals("2 of 2", editor.text(R.id.pageInfoTxt))
        // No activity starts, because the first crop only moves the editor to the page not yet
        // seen.
        assertNull(shadowOf(editor).nextStartedActivity)

        // brightness on page 2
        editor.tap(R.id.colorControl)
        assertEquals(View.GONE, editor.findViewById<View>(R.id.filterList).visibility)
        editor.findViewById<SeekBar>(R.id.brightness).tapAt(210)
        assertEquals("210", editor.text(R.id.valueTxt))
        // The pair moved in its first value, so brightness comes first; contrast is still at 100.
        assertEquals(210f to 100f, editor.page(1).colorControl)
        screenshot(editor, "idcard-editor-page2-colour")

        // a filter (GREY_SCALE, fourth in the list) on page 1
        editor.viewPager.setCurrentItem(0, false)
        editor.tap(R.id.showFilter)
        val list = editor.findViewById<RecyclerView>(R.id.filterList)
        // Waits for the thumbnail at position 3 to load before the tap, so the click lands on a
        // bound item.
        idleUntil { list.findViewHolderForAdapterPosition(3)?.itemView?.findViewById<ImageView>(R.id.thumbnail)?.drawable != null }
        list.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        idleUntil { editor.page(0).ready() }
        assertEquals(3, editor.page(0).selectedFilterIndex)
        screenshot(editor, "idcard-editor-page1-filter")

        editor.tap(R.id.crop)
        // The peek leaves the start recorded; the next line then consumes it.
        idleUntil { shadowOf(editor).peekNextStartedActivityForResult()?.requestCode == 100 }
        val started = shadowOf(editor).nextStartedActivityForResult
        assertEquals(100, started.requestCode)
        val builder = Robolectric.buildActivity(IdCardBuilderActivity::class.java, started.intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        screenshot(builder, "idcard-builder")
        val frontView = builder.findViewById<ImageView>(R.id.front)
        val backView = builder.findViewById<ImageView>(R.id.back)
        assertTrue("front over back", frontView.bottom <= backView.top)
        val frontSide = (frontView.drawable as BitmapDrawable).bitmap
        // A transparent top-left pixel shows the side's corners are rounded.
        assertEquals("rounded", 0, Color.alpha(frontSide.getPixel(0, 0)))
        assertEquals(frontSide.width, (backView.drawable as BitmapDrawable).bitmap.width)

        builder.tap(R.id.done)
        assertEquals(Activity.RESULT_OK, shadowOf(builder).resultCode)
        // Robolectric does not pass results between activities, so the builder's OK is fed to the
        // editor by hand.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertTrue(editor.isFinishing)
        idleUntil { host.document != null }
        val file = host.document!!.single()
        // The file lands in the given folder, beside older.jpg.
        assertEquals(outputDir, file.parentFile)
        file.copyTo(File("target/screens/idcard-final.jpg"), true)
        val card = BitmapFactory.decodeFile(file.absolutePath)
        // With a card 1000 px high, the front is read from rows 100 to 400 and the back from rows
        // 600 to 900.
        val (fr, fg, fb) = card.mean(card.height / 10, card.height * 4 / 10)
        val (br, _, bb) = card.mean(card.height * 6 / 10, card.height * 9 / 10)
        assertTrue("front in grey", abs(fr - fb) < 12 && abs(fr - fg) < 12)
        // The back was drawn with red 110, so red above 140 shows the brightness of 210 took
        // effect while blue stays well above red.
        assertTrue("back blue and brightened", bb - br > 30 && br > 140)
        val px = IntArray(card.width * card.height).also { card.getPixels(it, 0, card.width, 0, 0, card.width, card.height) }
        // Neither card colour nor the grey front gives pixels this red, so they come from the
        // overlay text.
        assertTrue("overlay text", px.count { Color.red(it) > 180 && Color.green(it) < 90 && Color.blue(it) < 90 } > 30)
    }

    @Test
    fun rotateTurnsThePageResetGoesNeutralAndCloseCancels() {
        val (host, editor) = openEditor(null)
        val landscape = editor.page(0).bitmap!!
        editor.tap(R.id.rotateRight)
        // the corners are found again: the frame takes the turned page's size
        val polygon = editor.page(0).polygonView
        idleUntil { editor.page(0).bitmap !== landscape && polygon.layoutParams.height > polygon.layoutParams.width }
        val turned = editor.page(0).bitmap!!
        // The turned page now stands taller than wide and fits within the 720 px screen width.
        assertTrue(turned.height > turned.width && turned.width <= 720)
        val corners = polygon.points
        // The vertical span from point 0 to point 2 must exceed the horizontal span from point 0
        // to point 1.
        assertTrue("corners of the turned card", corners[2]!!.y - corners[0]!!.y > corners[1]!!.x - corners[0]!!.x)
        screenshot(editor, "idcard-editor-rotated")

        editor.tap(R.id.colorControl)
        editor.findViewById<SeekBar>(R.id.contrast).tapAt(120)
        // Brightness now reads 150 while contrast moved to 120.
        assertEquals(150f to 120f, editor.page(0).colorControl)
        editor.tap(R.id.reset)
        idleUntil { editor.page(0).ready() }
        // Reset brings the pair back to 150 and 100 and moves the contrast bar back to 100.
        assertEquals(150f to 100f, editor.page(0).colorControl)
        assertEquals(100, editor.findViewById<SeekBar>(R.id.contrast).progress)

        // the page's view made again (detached and attached): it turns and finds its corners again
        val turnedOnce = editor.page(0).bitmap!!
        remakeView(editor, editor.page(0))
        idleUntil { editor.page(0).bitmap !== turnedOnce && editor.page(0).ready() }

        editor.tap(R.id.close)
        assertTrue(editor.isFinishing)
        idleUntil { host.cancelled }
        // Close reports a cancel and never delivers a document.
        assertNull(host.document)
    }
}
