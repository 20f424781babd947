/*
 * Exercises MobScannerFragmentCreator's Builder with the edit screens placed in HostActivity's
 * container. The first test crops once and presses Close on the filter screen. It then crops and
 * saves each of two drawn files, checking the callback order and where the output lands. Last, it
 * checks that destroying the host clears the builder's activity. The second test checks the order
 * in which build refuses bad setups. The host activity is built when the test instance is made,
 * and the SDK is initialised before each test.
 */
package com.quavorix.docscanner.sdk

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import com.quavorix.docscanner.sdk.exception.SdkNotInitializedException
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.interfaces.ICroppedImageReadyListener
import com.quavorix.docscanner.sdk.interfaces.IMobScannerSdkCallback
import com.quavorix.docscanner.sdk.v1.MobScannerFragmentCreator
import com.quavorix.docscanner.sdk.v1.MobScannerFragmentCreator.Builder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.security.InvalidParameterException

@RunWith(RobolectricTestRunner::class)
class FragmentEditTest {
    /**
     * setup() takes the activity through create, start and resume, so the container exists before
     * any fragment is added.
     */
    private val hostController = Robolectric.buildActivity(HostActivity::class.java).setup()
    private val host = hostController.get()

    @Before
    fun setUp() {
        initSdk()
    }

    @Test
    fun twoFilesEditedInTheHostsContainer() {
        val events = ArrayList<String>()
        val edited = ArrayList<File>()
        var document: List<File>? = null
        val communicator = Builder().with(host, HostActivity.CONTAINER).setInputFiles(drawInputs(600 to 800, 800 to 600))
            .addCallback(object : IMobScannerSdkCallback {
                override fun onImageLoadedForEdit(index: Int) { events += "loaded $index" }

                override fun onImageEdited(path: String, index: Int) { events += "edited $index"; edited += File(path) }

                override fun onDocumentReady(files: ArrayList<File>) { document = files }
            }).build()
        communicator.createImageCropFragment()
        awaitFrame(host)
        // Kept so the loop below can check that the second file loads into this same fragment
        // instance.
        val cropper = cropperIn(host)
        screenshot(host, "frag_crop")
        // Crop, then Close in the filter screen: back to cropping the same file
        var cropped: Bitmap? = null
        communicator.cropImage(object : ICroppedImageReadyListener {
            override fun onCroppedImageReady(bitmap: Bitmap?) { cropped = bitmap }
        })
        awaitFilterScreen(host).findViewById<View>(R.id.imgClose).performClick()
        // The listener keeps a readable bitmap: the page, cut at its edges
        val page = cropped!!
        assertTrue(Color.red(page.getPixel(page.width / 2, page.height / 20)) > 200 && filterIn(host) == null)
        // Cropping and closing the filter screen report no edit, so only the first load is
        // recorded.
        assertEquals(listOf("loaded 0"), events)
        // Each file cropped and saved; the next one loads into the same crop fragment
        for (index in 0..1) {
            awaitFrame(host)
            assertSame(cropper, cropperIn(host))
            // A null listener still leads on to the filter screen.
            communicator.cropImage(null)
            val filter = awaitFilterScreen(host)
            if (index == 0) screenshot(host, "frag_filter")
            filter.findViewById<View>(R.id.imgSave).performClick()
            // Saving file 0 adds "edited 0" and "loaded 1", which makes 3 events; saving file 1
            // adds "edited 1", which makes 4.
            idleUntil { events.size == 3 + index }
        }
        assertEquals(listOf("loaded 0", "edited 0", "loaded 1", "edited 1"), events)
        // No output folder given: a dated folder under the root folder
        assertEquals(edited, document)
        assertTrue(edited.all { it.isFile && it.parentFile!!.parent == Utils.getRootDir(host) && it.parentFile!!.name.startsWith("New Doc-") })
        hostController.destroy()
        // The cast reaches the builder behind the communicator; after destroy it must hold no
        // activity.
        assertNull((communicator as MobScannerFragmentCreator).builder.activity)
    }

    @Test
    fun buildRefusesInTheOrderChecked() {
        withoutInit {
            assertThrows(SdkNotInitializedException::class.java) { Builder().build() }
        }
        // With the SDK initialised, the activity is checked first, then the input files, then the
        // file paths.
        assertTrue(assertThrows(NullPointerException::class.java) { Builder().build() }.message!!.startsWith("Activity can not be NULL"))
        val noFiles = assertThrows(NullPointerException::class.java) { Builder().with(host, 0).build() }
        assertTrue(noFiles.message!!.startsWith("Input files can not be NULL or empty"))
        // A bare name that passes the null-or-empty check is refused with
        // InvalidParameterException.
        assertThrows(InvalidParameterException::class.java) { Builder().with(host, 0).setInputFiles(arrayListOf("page.jpg")).build() }
    }
}
