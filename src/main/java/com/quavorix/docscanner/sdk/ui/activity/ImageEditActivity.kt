/*
 * Steps through a list of image paths passed in the "files" extra and shows one page at a time.
 * Each page goes through two modes: EDIT, where ImageEditFragment shows the page with rotate,
 * retake and done controls, and FILTER, where an ImageFilterFragment is stacked over it on the
 * back stack. Done crops and saves the page, then opens the filter fragment. When onImageReady is
 * called, the result is saved, the filter is popped and the next page loads. After the last page,
 * the saved files are posted to FileReadyObserver and the input files deleted. currentMode and
 * fileIndex are the state all handlers share.
 */
package com.quavorix.docscanner.sdk.ui.activity

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.quavorix.docscanner.sdk.R
import com.quavorix.docscanner.sdk.config.CameraConfig
import com.quavorix.docscanner.sdk.config.ImageOverlayTextConfig
import com.quavorix.docscanner.sdk.helpers.FileReadyObserver
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.interfaces.ICroppedImageReadyListener
import com.quavorix.docscanner.sdk.interfaces.IConfirmationDialogListener
import com.quavorix.docscanner.sdk.interfaces.IUserImageReadyListener
import com.quavorix.docscanner.sdk.ui.ImageEditFragment
import com.quavorix.docscanner.sdk.ui.ImageFilterFragment
import com.quavorix.docscanner.sdk.v1.InputImagePicker

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

class ImageEditActivity : BaseActivity(), View.OnClickListener, IUserImageReadyListener {

    /**
     * Decides what back does: EDIT asks to discard the whole session, FILTER pops the filter
     * fragment.
     */
    private var currentMode: EditMode = EditMode.EDIT
    /**
     * Input paths; a retake replaces the current entry in place, and all listed files are deleted
     * when the session ends or is discarded.
     */
    private var files: ArrayList<String>? = null
    private lateinit var imageEditFragment: ImageEditFragment
    private lateinit var fabDone: FloatingActionButton
    private lateinit var rotateLeft: ImageView
    private lateinit var rotateRight: ImageView
    private lateinit var goBack: ImageView
    private lateinit var pageCount: TextView
    private lateinit var retakeImg: ImageView
    /**
     * Used both to start the camera for a retake and to match its result in onActivityResult.
     */
    private val cameraRequestCode = 100

    /**
     * Index of the page on screen; only onImageReady advances it.
     */
    private var fileIndex: Int = 0
    /**
     * Created lazily on the first onImageReady and holds one saved file per finished page.
     */
    private var savedFiles: ArrayList<File>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        supportActionBar?.hide()
        setContentView(R.layout.activity_image_edit)
        imageEditFragment = ImageEditFragment.newInstance()
        val bundle = Bundle()
        files = intent.getStringArrayListExtra("files")
        pageCount = findViewById(R.id.pageCount)
        // With a null or empty list, no fragment is added and the counter stays hidden, but the
        // buttons below are still wired.
        if (files.isNullOrEmpty().not()) {
            bundle.putString("image_file", files!![fileIndex])
            bundle.putBoolean(
                "img_from_gallery",
                intent.getBooleanExtra("img_from_gallery", false)
            )
            Utils.getWindowHeightWidth(bundle, this)
            bundle.putBoolean(
                "auto_edge_detection",
                intent.getBooleanExtra("auto_edge_detection", true)
            )
            imageEditFragment.arguments = bundle
            // On recreation the fragment manager restores the fragment it already holds, so adding
            // one again would stack a duplicate; that restored fragment is the one used.
            val tag = ImageEditFragment::class.java.name
            if (savedInstanceState == null) {
                supportFragmentManager
                    .beginTransaction()
                    .add(R.id.fragment_container, imageEditFragment, tag)
                    .commit()
            } else {
                imageEditFragment = supportFragmentManager.findFragmentByTag(tag) as ImageEditFragment
            }
            // Pages are counted from one, so three files show "1 of 3" first.
            if (files!!.size > 1) {
                pageCount.text = "${fileIndex + 1} of ${files!!.size}"
                pageCount.visibility = View.VISIBLE
            }

        }
        fabDone = findViewById(R.id.fabDone)
        rotateLeft = findViewById(R.id.rotateLeft)
        rotateRight = findViewById(R.id.rotateRight)
        goBack = findViewById(R.id.goBack)
        retakeImg = findViewById(R.id.retake)
        rotateLeft.setOnClickListener(this)
        rotateRight.setOnClickListener(this)
        goBack.setOnClickListener(this)
        fabDone.setOnClickListener(this)
        retakeImg.setOnClickListener(this)
        val typedValue = TypedValue()
        // With resolveRefs set to true, typedValue.data holds the resolved accent color used to
        // tint the done button.
        theme.resolveAttribute(R.attr.colorAccent, typedValue, true)

        fabDone.backgroundTintList = ColorStateList.valueOf(typedValue.data)
    }

    /**
     * If file is null, nothing is saved for this page, but the session still moves on to the next
     * page.
     */
    override fun onImageReady(bitmap: Bitmap, file: String?) {
        if (savedFiles == null)
            savedFiles = ArrayList()
        file?.let { name ->
            val f = Utils.saveImage(
                bitmap,
                name,
                Bitmap.CompressFormat.JPEG,
                intent.getParcelableExtra<ImageOverlayTextConfig>(ImageOverlayTextConfig::class.java.simpleName)
            )
            f?.let {
                savedFiles?.add(it)
            }
        }
        // The bitmap is recycled here, so a caller must not use it after this call.
        bitmap.recycle()
        // When reached after Done, currentMode is FILTER, so this pops the filter fragment and
        // restores the controls instead of showing the discard dialog.
        onBackPressed()
        // For three files and fileIndex 0, the index becomes 1, list[1] loads and the counter
        // reads "2 of 3"; after the third page, the index becomes 3, which is not below the size,
        // so the else branch ends the session.
        fileIndex++
        currentMode =
            EditMode.EDIT
        files?.let { list ->
            if (list.size > fileIndex) {
                imageEditFragment.loadImage(list[fileIndex])
                setControlsVisibility(View.VISIBLE)
                pageCount.text = "${fileIndex + 1} of ${list.size}"
            } else {
                // The results are posted before the inputs are deleted; savedFiles may be empty if
                // no page was saved.
                FileReadyObserver.postValue(savedFiles)
                list.forEach {
                    File(it).delete()
                }
                finish()
            }
        }


    }

    override fun onUserCanceled() {
        onBackPressed()
    }

    override fun onBackPressed() {
        if (currentMode ==
            EditMode.EDIT
        )
            // No leaves the user on the current page; Yes removes the inputs and the temp folder
            // and posts an empty list, which tells the observer that nothing was kept.
            showConfirmationDialog(R.string.msg_save_image, object : IConfirmationDialogListener {
                override fun onYes() {
                    val directory = Utils.getTempFolder(applicationContext)
                    files?.forEach {
                        File(it).delete()
                    }
                    Utils.deleteDirectory(directory)
                    FileReadyObserver.postValue(ArrayList())
                    finish()
                }

                override fun onNo() {
                }

            })
        else {
            // Leaving FILTER: the controls return, the mode goes back to EDIT, and super pops the
            // back stack entry that Done added.
            setControlsVisibility(View.VISIBLE)
            currentMode =
                EditMode.EDIT
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or unrelated results are ignored, and only the first returned image replaces
        // the current page before it is reloaded.
        if (requestCode == cameraRequestCode && resultCode == RESULT_OK) {
            val images = InputImagePicker.getImages(data, applicationContext)
            if (!images.isNullOrEmpty()) {
                files!![fileIndex] = images[0]
                imageEditFragment.loadImage(files!![fileIndex])
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs on every destroy of this activity, whatever the reason.
        FileReadyObserver.clean()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.rotateRight -> {
                imageEditFragment.rotateImage(90F)
            }

            R.id.rotateLeft -> {
                imageEditFragment.rotateImage(-90F)
            }

            R.id.fabDone -> {
                imageEditFragment.getCroppedImage(object : ICroppedImageReadyListener {
                    override fun onCroppedImageReady(bitmap: Bitmap?) {
                        this@ImageEditActivity.fabDone.isClickable = true
                        if (bitmap != null) {
                            // Without a "dir_name" extra, the folder name is the new_doc string
                            // plus a dd-MMM-yyyy-HH-mm timestamp in US locale.
                            var imgDir: String? = intent.getStringExtra("dir_name")
                            if (imgDir == null) {
                                val formatter = SimpleDateFormat("dd-MMM-yyyy-HH-mm", Locale.US)
                                imgDir = getString(R.string.new_doc) + "-" + formatter.format(
                                    System.currentTimeMillis()
                                )
                            }
                            val filename = Utils.saveImage(bitmap, applicationContext, imgDir)
                            bitmap.recycle()
                            val bundle = Bundle()
                            // The filter fragment gets the saved crop's path, not the bitmap,
                            // which is already recycled.
                            bundle.putString("image_file", filename)
                            bundle.putString("dir_name", imgDir)
                            bundle.putBoolean(
                                "auto_edge_detection",
                                intent.getBooleanExtra("auto_edge_detection", true)
                            )
                            Utils.getWindowHeightWidth(bundle, this@ImageEditActivity)
                            val filterFragment = ImageFilterFragment.newInstance()
                            filterFragment.arguments = bundle
                            setControlsVisibility(View.GONE)
                            // Adding with addToBackStack keeps the edit fragment underneath, so
                            // popping returns to it with its state.
                            supportFragmentManager
                                .beginTransaction()
                                .add(
                                    R.id.fragment_container,
                                    filterFragment,
                                    ImageFilterFragment::class.java.name
                                )
                                .addToBackStack(null)
                                .commit()
                            // From here, back and onImageReady both pop the filter instead of
                            // asking to discard.
                            currentMode = EditMode.FILTER
                        } else
                            Toast.makeText(
                                applicationContext,
                                getString(R.string.error_in_cropping),
                                Toast.LENGTH_SHORT
                            ).show()
                    }
                })
                view?.isClickable = false
            }

            R.id.goBack -> {
                onBackPressed()
            }

            R.id.retake -> {
                showConfirmationDialog(
                    R.string.image_retake_confirmation,
                    object : IConfirmationDialogListener {
                        override fun onYes() {
                            // Single image mode lets the camera return one image, which
                            // onActivityResult puts in the current slot.
                            InputImagePicker.fromCamera(this@ImageEditActivity, cameraRequestCode,
                                CameraConfig().apply {
                                    singleImageMode = true
                                })
                        }

                        override fun onNo() {
                        }

                    })
            }
        }
    }

    /**
     * Hides the edit controls while the filter fragment is shown and shows them again afterwards.
     */
    fun setControlsVisibility(visibility: Int) {
        rotateLeft.visibility = visibility
        rotateRight.visibility = visibility
        goBack.visibility = visibility
        fabDone.visibility = visibility
        // The page counter is only shown for several pages.
        if ((files?.size ?: 0) > 1) pageCount.visibility = visibility
        retakeImg.visibility = visibility
    }

    /**
     * EDIT is the page editor on its own; FILTER means a filter fragment is on the back stack
     * above it.
     */
    enum class EditMode {
        EDIT,
        FILTER
    }


}
