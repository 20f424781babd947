/*
 * Captures an open-ended series of document pages on top of the shared camera base class.
 * onViewCreated binds the camera views before the base setup runs. Each saved file path is
 * appended to capturedFiles, and the whole list is passed to captureListener after every page.
 * Paths returned from another activity as an "output" extra join the same list, and images are
 * stored without any cropping.
 */
package com.quavorix.docscanner.sdk.ui.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.quavorix.docscanner.sdk.R
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.ui.view.GridLinesLayout
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView
import java.io.File

class DocumentCaptureFragment : BaseCameraCaptureFragment() {
    override lateinit var camera: CameraView
    override lateinit var focusView: FocusView
    override lateinit var gridLines: GridLinesLayout
    /**
     * Holds saved page paths in capture order; its current size numbers the next file, so the
     * first page is named page_0.
     */
    override val capturedFiles: ArrayList<String> = arrayListOf()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_document_capture, container, false)

    override fun onBackPressed(): Boolean {
        // Returns true only while no page has been captured; once any page exists it returns
        // false.
        if (capturedFiles.isEmpty()) return true
        return false
    }

    override fun getControlFragment(): Fragment = this

    override fun getImageSaveFileName(): String {
        val timeStamp: String = simpleDateFormat.format(System.currentTimeMillis())
        // The context falls back from the fragment to the listener's UI context and then the
        // application, so a detached fragment can still name a file in the temp folder.
        val ctx = context ?: captureListener?.uiContext ?: activity?.application
        if (ctx != null) {
            val f = Utils.getTempFolder(ctx)
            if (!f.exists()) f.mkdirs()
            return File(f, "page_${capturedFiles.size}_${timeStamp}.jpg").absolutePath
        } else {
            // Reached only when none of the three contexts is available; the public Pictures
            // directory is created if missing and used instead.
            val storageDir: File? = (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES))
            val temp = File(storageDir, "page_${capturedFiles.size}_${timeStamp}.jpg")
            storageDir?.mkdirs()
            return temp.absolutePath
        }
    }

    override fun modifyCapturedImageIfAny(bitmap: Bitmap): Bitmap {
        return bitmap
    }

    override fun onImageCaptured(fileName: String) {
        capturedFiles.add(fileName)
        // The listener receives the full list, not just the new path, after every page.
        captureListener?.onImageCaptured(capturedFiles)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        camera = view.findViewById(R.id.camera)
        focusView = view.findViewById(R.id.focusView)
        gridLines = view.findViewById(R.id.grid)
        // Views are assigned first so the lateinit properties are already set when the base
        // class's onViewCreated runs.
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any request code is accepted: an OK result carrying an "output" path is recorded as a
        // new page before the base class handles the result.
        val cropped = data?.getStringExtra("output")
        if (resultCode == Activity.RESULT_OK && cropped != null) {
            onImageCaptured(cropped)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        @JvmStatic
        fun newInstance() = DocumentCaptureFragment()
    }
}
