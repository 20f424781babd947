/*
 * Drives the example host and the SDK screens it opens under Robolectric, with no device.
 * Robolectric only records the activities that each screen starts, so openForResult and open build
 * the next screen from its intent, and returnResult delivers a finished screen's result back to
 * the screen that started it. openForResult only peeks at the start record and returnResult
 * consumes it, so each openForResult must be followed by returnResult on the same screen.
 * Background work is awaited by idling the main looper until a visible condition holds.
 */
package com.quavorix.docscanner.example

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.quavorix.docscanner.sdk.R
import com.quavorix.docscanner.sdk.ui.activity.CameraControlActivity
import com.quavorix.docscanner.sdk.ui.activity.IdCardBuilderActivity
import com.quavorix.docscanner.sdk.ui.activity.IdCardEditorActivity
import com.quavorix.docscanner.sdk.ui.activity.ImageEditActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.quavorix.docscanner.sdk.filterIn
import com.quavorix.docscanner.sdk.idleUntil
import com.quavorix.docscanner.sdk.returnResult
import com.quavorix.docscanner.sdk.screenshot
import java.io.File

/**
 * Starts the example host app under Robolectric, the SDK's host here, and taps through a document
 * scan and an ID card scan as a user would, the stand-in camera's picture taken from the image
 * file that -Dcamera.stub.image names. Prints the final files' paths and writes a PNG of each SDK
 * screen it passes into target/example/.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
class ExampleRun {
    /**
     * Counts the screenshots taken; it prefixes each name so the PNGs sort in the order they were
     * taken (1-, 2-, …).
     */
    private var screens = 0

    @Test
    fun scanADocumentAndAnIdCard() {
        // A missing property becomes an empty path, which fails the isFile check below with a
        // usage message.
        val picture = File(System.getProperty("camera.stub.image").orEmpty())
        check(picture.isFile) { "Give the camera's picture: -Dcamera.stub.image=path/to/image.jpg" }
        // The path is stored back in absolute form so later reads do not depend on the working
        // directory.
        System.setProperty("camera.stub.image", picture.absolutePath)
        // The permissions are granted before the host starts, so no SDK screen has to ask for
        // them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()

        println("== Document scan")
        host.scanDocument.performClick()
        val documentCamera = openForResult(host, CameraControlActivity::class.java)
        capture(documentCamera, "camera-document")
        saveScreen(documentCamera, "camera-document-captured")
        // Tapping nxtImg finishes the camera; returnResult waits for that before handing back its
        // files.
        tap(documentCamera, R.id.nxtImg)
        returnResult(host, documentCamera)
        val editor = open(host, ImageEditActivity::class.java)
        // The crop screen is ready once its corner frame is shown.
        waitFor { editor.findViewById<View>(R.id.polygonView)?.visibility == View.VISIBLE }
        saveScreen(editor, "crop")
        tap(editor, R.id.fabDone)
        // The filter screen is ready when its progress bar is gone.
        waitFor { filterIn(editor)?.view?.findViewById<View>(R.id.progressBar)?.visibility == View.GONE }
        saveScreen(editor, "filters")
        filterIn(editor)!!.requireView().findViewById<View>(R.id.imgSave).performClick()
        // The editor finishes once the saved document has been handed on to the host.
        waitFor { editor.isFinishing }

        println("== ID card scan")
        host.scanIdCard.performClick()
        val cardCamera = openForResult(host, CameraControlActivity::class.java)
        capture(cardCamera, "camera-id-card-front")
        capture(cardCamera, "camera-id-card-back")
        returnResult(host, cardCamera)
        val cardEditor = open(host, IdCardEditorActivity::class.java)
        // The ID card has two pages, front and back; each page is shown and waited on until the
        // editor marks it visited.
        for (page in 0 until 2) {
            cardEditor.findViewById<ViewPager2>(R.id.viewPager).currentItem = page
            waitFor { cardEditor.userVisitedTrackArr[page] }
            idle()
            saveScreen(cardEditor, "id-card-page-${page + 1}")
        }
        tap(cardEditor, R.id.crop)
        // The builder is started for a result from the card editor, so it is opened from the card
        // editor rather than from the host.
        val builder = openForResult(cardEditor, IdCardBuilderActivity::class.java)
        saveScreen(builder, "id-card-both-sides")
        tap(builder, R.id.done)
        // The builder's result reaches the card editor's onActivityResult; with RESULT_OK the card
        // editor finishes.
        returnResult(cardEditor, builder)
        waitFor { cardEditor.isFinishing }
        idle()
        // The SDK's files live in this run's temporary app folder: keep a copy beside the screens
        println("== The host shows:")
        // Blank lines are dropped, because each path ends with a newline.
        host.output.text.lines().filter { it.isNotBlank() }.forEach { path ->
            val copy = File(path).copyTo(File("target/example", File(path).name), true)
            println("$path\n  (copied to ${copy.path})")
        }
    }

    private fun capture(camera: CameraControlActivity, name: String) {
        saveScreen(camera, name)
        // The file count is taken before the tap, so the wait can tell when a new capture has
        // arrived.
        val before = camera.iCameraControl!!.capturedFiles.size
        tap(camera, R.id.capture)
        // Either a new file or a finishing camera ends the wait, because the camera may close
        // itself after its last capture.
        waitFor { camera.isFinishing || camera.iCameraControl!!.capturedFiles.size > before }
    }

    private fun <T : Activity> openForResult(from: Activity, type: Class<T>): T {
        // Robolectric lists every started activity, newest first: wait for this one
        waitFor { shadowOf(from).peekNextStartedActivityForResult()?.intent?.component?.className == type.name }
        // The intent is only peeked, not consumed; returnResult later consumes the same record.
        return Robolectric.buildActivity(type, shadowOf(from).peekNextStartedActivityForResult().intent).setup().get()
            .also { idle() }
    }

    private fun <T : Activity> open(from: Activity, type: Class<T>): T {
        waitFor { shadowOf(from).peekNextStartedActivity() != null }
        // Unlike openForResult, this consumes the start record, so the check below sees exactly
        // this screen's intent.
        val intent = shadowOf(from).nextStartedActivity
        check(intent.component?.className == type.name) { "expected ${type.simpleName}, got ${intent.component}" }
        return Robolectric.buildActivity(type, intent).setup().get().also { idle() }
    }

    /** Hands the finished screen's result to the screen that started it, as Android would. */
    private fun returnResult(to: Activity, finished: Activity) {
        waitFor { finished.isFinishing }
        // Consumes the for-result record that openForResult peeked, giving Robolectric the request
        // code to reply to.
        returnResult(to, shadowOf(to).nextStartedActivityForResult, finished)
        idle()
    }

    private fun tap(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    private fun saveScreen(activity: Activity, name: String) {
        idle()
        // Pre-increment numbers the first screen 1.
        screenshot(activity, "${++screens}-$name", "target/example")
        println("Screen: target/example/$screens-$name.png")
    }

    /**
     * Runs every task that is already queued on the main looper, so clicks and posted UI work take
     * effect before the next step.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The SDK works on background threads: idle the main looper until the condition holds. */
    private fun waitFor(condition: () -> Boolean) = idleUntil(30_000, condition)
}
