/*
 * Checks that CameraConfig and ImageOverlayTextConfig keep every field set here after being
 * written to a Parcel, flattened to bytes and read back through a fresh Parcel. Each config's
 * fields are read back as one list and compared in the order they were set.
 */
package com.quavorix.docscanner.sdk

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import com.quavorix.docscanner.sdk.config.CameraConfig
import com.quavorix.docscanner.sdk.config.ImageOverlayTextConfig
import com.quavorix.docscanner.sdk.config.OverlayTextPosition
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigParcelTest {

    @Test
    fun configsSurviveAParcelRoundTrip() {
        val camera = CameraConfig().apply {
            showGrid = false
            enableZoom = false
            exposureCorrection = true
            showCapturePreview = true
            singleImageMode = true
            showGalleryIcon = false
        }
        val text = ImageOverlayTextConfig().apply {
            overlayText = "Scanned\n2026"
            textPosition = OverlayTextPosition.TOP_LEFT
            // Margins 11 to 14 are distinct, so any two read back swapped would not match; the
            // overlay text's newline must survive too.
            leftMargin = 11
            topMargin = 12
            rightMargin = 13
            bottomMargin = 14
            textColor = Color.BLUE
            textSize = 33
        }
        val camera2 = roundTrip(camera)
        assertEquals(
            listOf(false, false, true, true, true, false),
            with(camera2) { listOf(showGrid, enableZoom, exposureCorrection, showCapturePreview, singleImageMode, showGalleryIcon) }
        )
        val text2 = roundTrip(text)
        assertEquals(
            listOf("Scanned\n2026", OverlayTextPosition.TOP_LEFT, 11, 12, 13, 14, Color.BLUE, 33),
            with(text2) { listOf(overlayText, textPosition, leftMargin, topMargin, rightMargin, bottomMargin, textColor, textSize) }
        )
    }

    /** Through bytes and the class's CREATOR, as an Intent extra crosses between screens. */
    private inline fun <reified T : Parcelable> roundTrip(value: T): T {
        val out = Parcel.obtain()
        out.writeParcelable(value, 0)
        // marshall copies the written bytes out, so the first Parcel can be recycled before
        // reading.
        val bytes = out.marshall()
        out.recycle()
        val parcel = Parcel.obtain()
        parcel.unmarshall(bytes, 0, bytes.size)
        // unmarshall leaves the position at the end of the data; reading starts only after it is
        // set back to 0.
        parcel.setDataPosition(0)
        // This readParcelable overload takes the expected class as well as the class loader.
        return parcel.readParcelable(T::class.java.classLoader, T::class.java)!!.also { parcel.recycle() }
    }
}
