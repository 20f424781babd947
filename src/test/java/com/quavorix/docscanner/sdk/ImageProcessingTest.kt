/*
 * Renders synthetic document pictures and checks the SDK's image processing against them: finding
 * corners and cropping out of perspective, every filter type, contrast and brightness, and text
 * placement for every overlay position. Each test builds its input with drawPage or blank and
 * passes it through an OpenCvHelper or Utils call. It saves the output with png for a person to
 * inspect. It then judges the output by pixel statistics from the private helpers, which all score
 * a pixel by luma. The SDK is initialized before each test, and the tests share no other state.
 */
package com.quavorix.docscanner.sdk

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import com.quavorix.docscanner.sdk.config.ImageOverlayTextConfig
import com.quavorix.docscanner.sdk.config.OverlayTextPosition
import com.quavorix.docscanner.sdk.enums.FilterType
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.interfaces.ISdkInitCallback
import com.quavorix.docscanner.sdk.libraries.OpenCvHelper
import com.quavorix.docscanner.sdk.libraries.PolygonView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import kotlin.math.hypot

/** No @GraphicsMode here: the pixels are real because the pom turns native graphics on for the run. */
@RunWith(RobolectricTestRunner::class)
class ImageProcessingTest {
    /**
     * A getter, so the application is fetched again on each use rather than stored when the test
     * instance is built.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun init() {
        // Runs before every test, so each test starts with MobScannerSDK initialized; the callback
        // does nothing.
        MobScannerSDK.init("key", "device", context, object : ISdkInitCallback {
            override fun onSdkInitialized() {}
        })
    }

    @Test
    fun pageCornersFoundAndCropStraightened() {
        // drawPage's page (120..480 x 120..680) seen in perspective: narrower at the top
        val flat = drawPage()
        // Target corners as x, y pairs in the order top-left, top-right, bottom-left,
        // bottom-right; the top edge spans 300 px and the bottom edge 500 px.
        val corners = floatArrayOf(200f, 150f, 500f, 150f, 100f, 800f, 600f, 800f)
        val photo = Bitmap.createBitmap(700, 900, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(photo)
        canvas.drawColor(Color.rgb(40, 40, 50))
        val matrix = Matrix()
        // Maps the flat page's four corners, listed in the same order, onto the targets, so the
        // page lands as a trapezoid over the dark fill.
        matrix.setPolyToPoly(floatArrayOf(120f, 120f, 480f, 120f, 120f, 680f, 480f, 680f), 0, corners, 0, 4)
        canvas.drawBitmap(flat, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        photo.png("page")

        val found = OpenCvHelper.getContourEdgePointsV1(photo)
        // The map is expected to be keyed 0..3 in the same corner order as corners, which both the
        // loop and the destructuring below rely on.
        val ordered = PolygonView(context).getOrderedPoints(found)
        for (key in 0..3) {
            val p = ordered[key]!!
            // Each found corner must lie within 6 px of its target; key 2, for example, is checked
            // against (100, 800).
            assertTrue("corner $key at $p", hypot(p.x - corners[2 * key], p.y - corners[2 * key + 1]) < 6)
        }
        val (tl, tr, bl, br) = (0..3).map { ordered[it]!! }
        // A null crop fails the test here through !!.
        val crop = OpenCvHelper.getScannedBitmap(photo, tl.x, tl.y, tr.x, tr.y, bl.x, bl.y, br.x, br.y)!!.png("crop")
        // The crop is the flat page again, scaled to the crop's size
        val page = Bitmap.createScaledBitmap(Bitmap.createBitmap(flat, 120, 120, 360, 560), crop.width, crop.height, true)
        // Average absolute luma gap per pixel, on a 0..255 scale; both bitmaps have the crop's
        // size, so every pixel is paired.
        val difference = meanDifference(crop, page)
        assertTrue("$difference", difference < 12)
        // A plain white picture holds no page, so both detectors must report nothing: an empty
        // point list and a null.
        assertTrue(OpenCvHelper.getContourEdgePointsV1(blank()).isEmpty() && OpenCvHelper.getPointV2(blank()) == null)
    }

    @Test
    fun eachFilterChangesThePixelsAsItsKindSays() {
        // A warm page colour that is not grey, so any filter that keeps colour fails the grey
        // check.
        val input = drawPage(pageColor = Color.rgb(240, 215, 160))
        for (type in FilterType.values()) {
            val output = Utils.applyFilter(type, input).png("filter_$type")
            assertEquals(input.width to input.height, output.width to output.height)
            val pixels = output.pixels()
            val grey = pixels.all { Color.red(it) == Color.green(it) && Color.green(it) == Color.blue(it) }
            // Distinct red values; once a pixel is grey, red stands for the whole pixel.
            val levels = pixels.map { Color.red(it) }.toSet()
            when (type) {
                // NONE must hand back the very same bitmap object, not a copy.
                FilterType.NONE -> assertSame(input, output)
                // More than two levels separates a true grey scale from the pure black and white
                // required in the last branch.
                FilterType.GREY_SCALE, FilterType.BW8 -> assertTrue(type.name, grey && levels.size > 2)
                // AUTO must raise the luma standard deviation by more than a fifth, that is,
                // stretch the contrast.
                FilterType.AUTO -> assertTrue(deviation(output) > deviation(input) * 1.2)
                // Mean luma must rise by more than 10 out of 255.
                FilterType.EXPOSURE, FilterType.CLEAR -> assertTrue(type.name, mean(output) > mean(input) + 10)
                else -> assertTrue(type.name, grey && levels == setOf(0, 255))
            }
        }
        // Contrast 1.2 with brightness 10 turns the background's 40, 40, 50 into 58, 58, 70
        val adjusted = Utils.changeBitmapContrastBrightness(input, 1.2f, 10f).png("contrast_brightness")
        // (5, 5) lies in the background, because drawPage's page starts at x 120, y 120.
        assertEquals(Color.rgb(58, 58, 70), adjusted.getPixel(5, 5))
    }

    @Test
    fun textDrawnAtEachPosition() {
        for (position in OverlayTextPosition.values()) {
            // made mutable, as the editor does with a picture decoded from the gallery
            val bitmap = Utils.convertToMutable(blank(400, 300).copy(Bitmap.Config.ARGB_8888, false), context)
            val config = ImageOverlayTextConfig().apply {
                overlayText = "Scan\nPage"
                textPosition = position
                textColor = Color.BLACK
                textSize = 40
                leftMargin = 10
                topMargin = 60
                rightMargin = 30
                bottomMargin = 90
            }
            // The text must be drawn into the bitmap passed in, because that same object is
            // measured next.
            Utils.writeTextToImage(bitmap, config)
            val ink = inkBounds(bitmap.png("text_$position"))
            val name = position.name
            when {
                // Left-aligned ink starts at the 10 px left margin, with up to 6 px allowed for
                // the glyph's side bearing.
                name.endsWith("LEFT") -> assertTrue("$position $ink", ink.left in 10..16)
                // Right-aligned ink ends at 400 - 30 = 370, with up to 6 px allowed for bearing.
                name.endsWith("RIGHT") -> assertTrue("$position $ink", ink.right in 364..370)
                else -> assertTrue("$position $ink", abs(ink.centerX() - 200) < 6 && abs(ink.top - 150) < 20)
            }
            // The first line's baseline is the top margin, or the bottom margin from the bottom edge
            if (name.startsWith("TOP")) assertTrue("$position $ink", ink.top in 30..59)
            // The baseline sits at 300 - 90 = 210, so the first line's ink top falls in 180..209;
            // for TOP, a baseline at 60 likewise gives 30..59.
            if (name.startsWith("BOTTOM")) assertTrue("$position $ink", ink.top in 180..209)
        }
    }

    /**
     * White, so inkBounds sees only what is drawn and the corner finders see no page.
     */
    private fun blank(width: Int = 300, height: Int = 300) =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }

    /**
     * Row-major ARGB values, with the stride equal to the width.
     */
    private fun Bitmap.pixels() = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }

    /**
     * Plain mean of the three channels on a 0..255 scale, with no perceptual weights.
     */
    private fun luma(c: Int) = (Color.red(c) + Color.green(c) + Color.blue(c)) / 3.0

    private fun mean(bitmap: Bitmap) = bitmap.pixels().map(::luma).average()

    /**
     * Population standard deviation of luma around mean.
     */
    private fun deviation(bitmap: Bitmap): Double {
        val m = mean(bitmap)
        return Math.sqrt(bitmap.pixels().map { (luma(it) - m) * (luma(it) - m) }.average())
    }

    /**
     * zip stops at the shorter array, so bitmaps of different sizes are compared only over the
     * leading pixels in row order.
     */
    private fun meanDifference(a: Bitmap, b: Bitmap) =
        a.pixels().zip(b.pixels()).map { (x, y) -> abs(luma(x) - luma(y)) }.average()

    private fun inkBounds(bitmap: Bitmap): Rect {
        // Starts inverted, with left and top past the far edge and right and bottom at -1, so the
        // first dark pixel sets all four sides. If no pixel is darker than 128, the rect stays
        // inverted. Right and bottom are inclusive: they hold the last dark column and row.
        val ink = Rect(bitmap.width, bitmap.height, -1, -1)
        for (y in 0 until bitmap.height) for (x in 0 until bitmap.width) {
            if (luma(bitmap.getPixel(x, y)) < 128) ink.set(minOf(ink.left, x), minOf(ink.top, y), maxOf(ink.right, x), maxOf(ink.bottom, y))
        }
        return ink
    }
}

/** Writes the bitmap to target/images/ for a person to look at. */
internal fun Bitmap.png(name: String): Bitmap {
    // Relative to the working directory; each run overwrites files of the same name.
    val file = File("target/images/$name.png").apply { parentFile!!.mkdirs() }
    // PNG is lossless, so the quality value of 100 has no effect.
    FileOutputStream(file).use { compress(Bitmap.CompressFormat.PNG, 100, it) }
    // Returns the receiver, so the call can sit inside an expression.
    return this
}
