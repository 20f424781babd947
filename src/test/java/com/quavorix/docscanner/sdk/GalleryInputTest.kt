/*
 * Checks InputImagePicker's three ways of bringing images to a host: the gallery picker, the
 * gallery icon on the SDK's camera screen, and the device camera app. setUp starts the host and
 * writes three coloured JPEGs plus one text file into the public Pictures folder. pick plays the
 * picker that was started, taps rows and hands its result back. The picker must list exactly the
 * three pictures, so the text file is left out. Picks arrive in host.images as paths. Without
 * permissions nothing starts, and getImages gives null for a missing intent or one without images.
 */
package com.quavorix.docscanner.sdk

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import com.esafirm.imagepicker.features.ImagePickerActivity
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.ui.activity.CameraControlActivity
import com.quavorix.docscanner.sdk.v1.InputImagePicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GalleryInputTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var host: HostActivity
    private lateinit var pictures: List<String>

    @Before
    fun setUp() {
        host = startHost()
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // Keeps what saveTo returns for scan_0 to scan_2, in colour order, to compare with
        // host.images.
        pictures = listOf(Color.WHITE, Color.YELLOW, Color.CYAN).mapIndexed { i, colour ->
            drawPage(300, 400, colour).saveTo(File(folder, "scan_$i.jpg"))
        }
        File(folder, "notes.txt").writeText("not an image")
    }

    /** Opens the picker that [from] started with [code], taps [rows], confirms unless a tap picked, and returns the result. */
    private fun pick(from: Activity, code: Int, vararg rows: Int, shot: String? = null) {
        // Reading nextStartedActivityForResult consumes the recorded start, so each pick handles
        // one request.
        val request = shadowOf(from).nextStartedActivityForResult
        assertEquals(code, request.requestCode)
        val picker = Robolectric.buildActivity(ImagePickerActivity::class.java, request.intent).setup().get()
        assertEquals(pictures.size, picker.list.count)
        // Rows are child indexes of a list shown from its top, so they match adapter positions.
        for (row in rows) picker.list.performItemClick(picker.list.getChildAt(row), row, row.toLong())
        shot?.let { screenshot(picker, it) }
        // The confirm button may be absent when a tap already picked, hence the safe call.
        picker.findViewById<View>(android.R.id.button1)?.performClick()
        returnResult(from, request, picker)
    }

    @Test
    fun picturesPickedFromThePicturesFolderReachTheHostAsPaths() {
        InputImagePicker.fromGallery(false, host)
        // With false, two rows are tapped and both paths come back in row order.
        pick(host, InputImagePicker.IMAGE_PICKER_GALLERY, 0, 2, shot = "gallery_picker")
        assertEquals(listOf(pictures[0], pictures[2]), host.images)

        // The custom request code 9 is the one the picker must come back with.
        InputImagePicker.fromGallery(true, host, 9)
        pick(host, 9, 1)
        assertEquals(listOf(pictures[1]), host.images)
    }

    @Test
    fun cameraScreenGalleryIconHandsThePicksBackAsItsResult() {
        InputImagePicker.fromCamera(host)
        val request = shadowOf(host).nextStartedActivityForResult
        val cam = Robolectric.buildActivity(CameraControlActivity::class.java, request.intent).setup().get()
        cam.findViewById<View>(R.id.gallery).performClick()
        // Inside the camera screen the gallery request uses code 1001, and the camera screen's own
        // result is then passed to the host.
        pick(cam, 1001, 0, 1)
        returnResult(host, request, cam)
        assertEquals(pictures.take(2), host.images)
    }

    @Test
    fun deviceCameraThumbnailIsSavedToTheTempFolderAndReturned() {
        InputImagePicker.fromDeviceCamera(host)
        val request = shadowOf(host).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        assertEquals(InputImagePicker.IMAGE_PICKER_CAMERA, request.requestCode)
        // the camera app answers with a thumbnail under "data"
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("data", drawPage(120, 160)))
        val saved = File(host.images!!.single())
        // The thumbnail is written to the temp folder, not to Pictures.
        assertEquals(Utils.getTempFolder(app), saved.parentFile)
        val thumbnail = BitmapFactory.decodeFile(saved.path)
        // The saved file decodes to the same 120 x 160 size that was drawn.
        assertEquals(120 to 160, thumbnail.width to thumbnail.height)
    }

    @Test
    fun withoutPermissionsNothingOpensAndResultsWithoutImagesGiveNull() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        InputImagePicker.fromGallery(false, host)
        InputImagePicker.fromDeviceCamera(host, 12)
        // Neither the gallery nor the device camera starts an activity once permissions are
        // denied.
        assertNull(shadowOf(host).nextStartedActivityForResult)
        assertNull(InputImagePicker.getImages(null, app))
        // An intent without images gives null, just as no intent does.
        assertNull(InputImagePicker.getImages(Intent().putExtra("other", 1), app))
    }
}
