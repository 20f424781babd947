/*
 * Tests CustomizedFormDetector on page bitmaps drawn on a Canvas under Robolectric. drawForm
 * paints four dark round marks, a logo block and grey text bars on an 800 x 1131 white page.
 * detectForm must return each mark's centre within 4 px, as assertCorners measures it, and rebuild
 * the corner of a mark moved off the rectangle. It must also return null for a blank page. The
 * second test checks crop's logo regions by size and edge colours, and that doTemplateMatching
 * finds a patch cut from the form itself.
 */
package com.quavorix.docscanner.sdk

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import com.quavorix.docscanner.sdk.enums.FormLogoPosition
import com.quavorix.docscanner.sdk.interfaces.ISdkInitCallback
import com.quavorix.docscanner.sdk.libraries.CustomizedFormDetector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.math.hypot

@RunWith(RobolectricTestRunner::class)
class FormDetectorTest {
    // The marks' centres, keyed as detectForm keys them: top-left, top-right, bottom-left, bottom-right
    private fun marks(inset: Float) =
        listOf(PointF(inset, inset), PointF(800 - inset, inset), PointF(inset, 1131 - inset), PointF(800 - inset, 1131 - inset))

    @Before
    fun init() {
        // Runs before every test, so the SDK is initialised before any detector call; the callback
        // does nothing, so no test waits on it.
        MobScannerSDK.init("key", "device", RuntimeEnvironment.getApplication(), object : ISdkInitCallback {
            override fun onSdkInitialized() {}
        })
    }

    @Test
    fun formFoundByItsCornerMarksAndNoneOnBlank() {
        // The second form's marks are cut by the image's edges, so their sampled squares cross it
        for ((inset, radius) in listOf(80f to 20f, 12f to 27f)) {
            val form = drawForm(inset, radius).png("form_$inset")
            // The result is a pair: first maps corner keys 0 to 3 to points, second is the flag
            // checked below.
            val found = CustomizedFormDetector.detectForm(form, 1.414)
            assertCorners(marks(inset), found.first)
            assertTrue(found.second)
        }
        // One mark off the rectangle: the side that keeps the form's shape rebuilds the fourth corner, 50 px outwards
        val off = mapOf(3 to (PointF(720f, 700f) to PointF(770f, 1051f)), 0 to (PointF(400f, 150f) to PointF(30f, 80f)))
        // Key 3 is drawn at (720, 700) and expected at (770, 1051), 50 px right of the column at
        // 720; key 0 is drawn at (400, 150) and expected at (30, 80), 50 px left of the column at
        // 80.
        for ((key, moved) in off) {
            val at = marks(80f).toMutableList().apply { this[key] = moved.first }
            val found = CustomizedFormDetector.detectForm(drawForm(at = at).png("form_off_$key"), 1.414)
            assertCorners(marks(80f).toMutableList().apply { this[key] = moved.second }, found.first)
        }
        val blank = Bitmap.createBitmap(800, 1131, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        assertNull(CustomizedFormDetector.detectForm(blank, 1.414))
    }

    @Test
    fun logoCroppedAtEachPositionAndTemplateFoundInsideTheImage() {
        // 800 x 1200 with a red, a green and a blue block across the top quarter
        val image = Bitmap.createBitmap(800, 1200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val canvas = Canvas(image)
        val paint = Paint()
        // Each block runs to the right edge and covers the one before, so the top 300 rows end up
        // red over x 0 to 200, green to 600 and blue to 800.
        for ((left, colour) in listOf(0f to Color.RED, 200f to Color.GREEN, 600f to Color.BLUE)) {
            paint.color = colour
            canvas.drawRect(left, 0f, 800f, 300f, paint)
        }
        val expected = mapOf(
            FormLogoPosition.LEFT_TOP to listOf(200, Color.RED, Color.RED),
            FormLogoPosition.TOP_CENTER to listOf(800, Color.RED, Color.BLUE),
            FormLogoPosition.RIGHT_TOP to listOf(200, Color.BLUE, Color.BLUE)
        )
        // getValue throws for a position with no expected row, so every FormLogoPosition value
        // needs an entry above.
        for (position in FormLogoPosition.values()) {
            val logo = CustomizedFormDetector.crop(image, position).png("logo_$position")
            val (width, left, right) = expected.getValue(position)
            assertEquals(position.name, listOf(width, 300, left, right),
                listOf(logo.width, logo.height, logo.getPixel(5, 150), logo.getPixel(logo.width - 5, 150)))
        }
        val form = drawForm()
        // The 300 x 200 patch starts at (40, 300), so it holds the left ends of the first grey
        // bars and part of the white margin.
        assertTrue(CustomizedFormDetector.doTemplateMatching(form, Bitmap.createBitmap(form, 40, 300, 300, 200)))
    }

    private fun assertCorners(expected: List<PointF>, found: Map<Int, PointF>) {
        for (key in 0..3) {
            // A missing key fails here through !!, before the 4 px distance check.
            val p = found[key]!!
            assertTrue("corner $key at $p, not ${expected[key]}", hypot(p.x - expected[key].x, p.y - expected[key].y) < 4)
        }
    }

    /** A white form with four dark round marks near its corners, a logo block and lines of text. */
    private fun drawForm(inset: Float = 80f, radius: Float = 20f, at: List<PointF> = marks(inset)): Bitmap {
        val form = Bitmap.createBitmap(800, 1131, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(form)
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(20, 20, 20) }
        for (mark in at) canvas.drawCircle(mark.x, mark.y, radius, paint)
        canvas.drawRect(150f, 130f, 330f, 230f, paint)
        paint.color = Color.rgb(90, 90, 90)
        // There are 24 bars, 12 px tall and every 30 px from y 300, so the last spans y 990 to
        // 1002, clear of the bottom marks; left edges step by 20 over three rows and right edges
        // by 40 over five.
        for (row in 0 until 24) canvas.drawRect(150f + row % 3 * 20, 300f + row * 30, 650f - row % 5 * 40, 312f + row * 30, paint)
        return form
    }
}
