/*
 * Hosts a camera capture fragment chosen by scan mode and connects the flash, capture, next and
 * gallery buttons to it through ICameraControl. The fragment reports back through this activity's
 * ICameraControlListener members: captured files, flash mode, camera errors and progress, and it
 * reads the camera config from the launching intent. Results go back as a "files" string list with
 * RESULT_OK after a single capture, after the next button in multi-page Document mode, or after a
 * gallery pick. iCameraControl is cleared before each result-returning finish and in onDestroy, so
 * later clicks through the null-safe calls do nothing.
 */
package com.quavorix.docscanner.sdk.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatImageView
import com.quavorix.customview.CustomTextView
import com.quavorix.docscanner.sdk.R
import com.quavorix.docscanner.sdk.camera.ICameraControl
import com.quavorix.docscanner.sdk.camera.ICameraControlListener
import com.quavorix.docscanner.sdk.config.CameraConfig
import com.quavorix.docscanner.sdk.enums.ValvoNoTypes
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.interfaces.IConfirmationDialogListener
import com.quavorix.docscanner.sdk.ui.fragments.FragmentFactory
import com.quavorix.docscanner.sdk.v1.InputImagePicker
import app.adapter.refresh.idcard.FlashModeListener
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.parameter.Flash

/**
 * This Activity acts as a container for [ICameraControl].
 *
 */
class CameraControlActivity : BaseActivity(), View.OnClickListener, ICameraControlListener {
    /**
     * Set in onCreate, either to a new fragment or to the one the fragment manager restored; null
     * once a result is sent or the activity is destroyed.
     */
    var iCameraControl: ICameraControl? = null
    /**
     * Id of the radio button to check in the flash popup; -1 until onCreate sets it to auto, and
     * each tap on the flash button recomputes it from the camera's current mode.
     */
    var flashCheckedRadioBtn = -1
    private var scanType = ValvoNoTypes.Document
    private lateinit var nxtImg: ImageView
    private lateinit var cameraProgress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, which is why this setup comes
        // before the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        supportActionBar?.hide()
        setContentView(R.layout.activity_camera_control)

        if (intent.hasExtra("scan_mode")) {
            // Without the scan_mode extra the screen stays in multi-page Document mode. The cast
            // throws if the extra is not a ValvoNoTypes.
            scanType = intent.getSerializableExtra("scan_mode") as ValvoNoTypes
        }
        // Add the Control Fragment based on type of scanning; on recreation the fragment manager
        // has restored it already, and that one is used.
        val tag = "DocumentCaptureFragment"
        if (savedInstanceState == null) {
            iCameraControl = FragmentFactory.getCameraControl(scanType)
            supportFragmentManager.beginTransaction()
                .add(R.id.container, iCameraControl!!.getControlFragment(), tag)
                .commit()
        } else {
            iCameraControl = supportFragmentManager.findFragmentByTag(tag) as ICameraControl
        }
        // The gallery icon is hidden for ID card scans or when the config turns it off; its click
        // listener is still attached below, but a gone view cannot be tapped.
        if (scanType == ValvoNoTypes.ID_CARD || !cameraConfig.isShowGalleryIcon) {
            val gallery = findViewById<AppCompatImageView>(R.id.gallery)
            gallery.visibility = View.GONE
        }
        val flashBtn = findViewById<ImageView>(R.id.flash)
        flashBtn.setOnClickListener(this)
        val captureBtn = findViewById<ImageView>(R.id.capture)
        captureBtn.setOnClickListener(this)
        flashCheckedRadioBtn = R.id.auto
        nxtImg = findViewById(R.id.nxtImg)
        cameraProgress = findViewById(R.id.cameraProgress)
        nxtImg.setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.gallery).setOnClickListener(this)
        val textView = findViewById<CustomTextView>(R.id.captureCount)
        // The page-count badge's shape background is tinted with the theme's accent color; a
        // background that is not a GradientDrawable keeps its own color.
        val background: Drawable? = textView.background
        if(background is GradientDrawable) {
            val value = TypedValue()
            theme.resolveAttribute(R.attr.colorAccent, value, true)
            background.setColor(value.data)
        }
    }

    override fun onDestroy() {
        iCameraControl = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        // The control fragment decides first: if it returns true the activity closes normally,
        // otherwise only Document mode asks about discarding pages, and in any other mode the back
        // press has no effect.
        if (iCameraControl?.onBackPressed() == true) {
            super.onBackPressed()
        } else if (scanType == ValvoNoTypes.Document) {
            showConfirmationDialog(R.string.msg_save_image, object : IConfirmationDialogListener {
                override fun onYes() {
                    // Confirming deletes the temp folder holding the captured pages and finishes
                    // without setting a result, so the caller gets the default RESULT_CANCELED.
                    Utils.deleteDirectory(Utils.getTempFolder(applicationContext))
                    finish()
                }

                override fun onNo() {}
            })
        }
    }

    /**
     * Prefers the application context and falls back to the activity itself.
     */
    override val uiContext: Context
        get() = applicationContext ?: this

    override fun onClick(v: View?) {
        if(v == null) {
            return
        }
        when(v.id) {
            R.id.flash -> {
                val flashView = v as ImageView
                val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val popUpView = inflater.inflate(R.layout.flash_controll_popup, null)
                val popupWindow = PopupWindow(
                    popUpView,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
                popupWindow.isFocusable = true
                val radioGroup = popUpView.findViewById<RadioGroup>(R.id.flasGrp)
                // The checked button reflects the camera's mode at the moment of the tap; a mode
                // other than on, off or torch, or a null control, maps to auto.
                flashCheckedRadioBtn = when (iCameraControl?.getCurrentFlashMode()) {
                    Flash.On -> R.id.on
                    Flash.Off -> R.id.off
                    Flash.Torch -> R.id.torch
                    else -> R.id.auto
                }
                val flashModeListener =
                    FlashModeListener(this, popupWindow)
                // The listener is attached before check(), so it also receives the initial
                // selection as a checked-change event.
                radioGroup.setOnCheckedChangeListener(flashModeListener)
                radioGroup.check(flashCheckedRadioBtn)
                val loc = IntArray(2)
                flashView.getLocationOnScreen(loc)
                // The x position matches the flash icon's screen x, but y is the icon's height
                // plus 5 pixels, not the icon's own screen y.
                popupWindow.showAtLocation(flashView, Gravity.NO_GRAVITY, loc[0], flashView.height + 5)
            }
            R.id.capture -> {
                iCameraControl?.capturePicture(this)
            }
            R.id.nxtImg -> {
                val files = iCameraControl?.capturedFiles
                // Nothing happens until at least one page is captured; the control's file list is
                // returned unchanged.
                if (files != null && !files.isEmpty()) {
                    val intent = Intent()
                    intent.putStringArrayListExtra("files", files)
                    setResult(Activity.RESULT_OK, intent)
                    iCameraControl = null
                    finish()
                }
            }
            R.id.gallery -> {
                // Passes true only in single-page Document mode; the picked images return through
                // onActivityResult.
                InputImagePicker.fromGallery(scanType == ValvoNoTypes.Document_SINGLE, this)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the gallery's request code with RESULT_OK is handled. A cancelled pick leaves the
        // camera open.
        if (requestCode == InputImagePicker.IMAGE_PICKER_GALLERY && resultCode == RESULT_OK) {
            val intent = Intent()
            intent.putStringArrayListExtra("files", InputImagePicker.getImages(data, applicationContext))
            setResult(Activity.RESULT_OK, intent)
            iCameraControl = null
            finish()
        }
    }

    /**
     * In Document mode the screen stays open, and a non-empty list shows its size on the badge
     * (for example, a list of 3 paths shows "3") and reveals the next button; every other mode
     * returns the files at once.
     */
    override fun onImageCaptured(files: ArrayList<String>) {
        if (scanType == ValvoNoTypes.Document) {
            if (files.isNotEmpty()) {
                val textView = findViewById<CustomTextView>(R.id.captureCount)
                textView.text = files.size.toString()
                nxtImg.visibility = View.VISIBLE
                textView.visibility = View.VISIBLE
            }
        } else {
            val intent = Intent()
            intent.putStringArrayListExtra("files", files)
            setResult(Activity.RESULT_OK, intent)
            iCameraControl = null
            finish()
        }
    }

    override fun onCameraError(exception: CameraException?) {
        // Errors are only logged, and an exception without a message is dropped.
        exception?.message?.let { Log.e("Exception", it) }
    }
    /**
     * Keeps the flash icon in step with the mode the camera reports; any mode other than on, off
     * or torch shows the auto icon.
     */
    override fun reportCurrentFlashMode(mode: Flash) {
        val imageView = findViewById<ImageView>(R.id.flash)
        when (mode) {
            Flash.On -> imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_flash_on_24px))
            Flash.Off -> imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_flash_off_24px))
            Flash.Torch -> imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_flashlight))
            else -> imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_flash_auto_24px))
        }
    }

    override val cameraConfig: CameraConfig
        get() {
            // Read from the intent on every access; without a CameraConfig extra keyed by the
            // class name, a new default CameraConfig is built each time.
            return intent.getParcelableExtra(CameraConfig::class.java.name) ?: CameraConfig()
        }

    override fun showProgress(show: Boolean) {
        if(show) {
          cameraProgress.visibility = View.VISIBLE
        } else {
            cameraProgress.visibility = View.GONE
        }
    }
}
