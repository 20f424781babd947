/*
 * Checks at creation that the SDK has been initialized and throws if it has not, then requests any
 * missing storage or camera permissions and applies the theme configured in the SDK. Subclasses
 * call super.onCreate before inflating their layout, so the check and the theme take effect before
 * any view exists. It also offers a yes/no confirmation dialog that passes button clicks to an
 * optional listener.
 */
package com.quavorix.docscanner.sdk.ui.activity

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.quavorix.docscanner.sdk.MobScannerSDK
import com.quavorix.docscanner.sdk.R
import com.quavorix.docscanner.sdk.exception.SdkNotInitializedException
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.interfaces.IConfirmationDialogListener

/**
 * Base class holding code shared by the SDK's activities: SDK initialization check, theme and permissions.
 *
 */
open class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The check runs inside onCreate, so an uninitialized SDK makes activity creation throw
        // and no subclass code after its super.onCreate call runs.
        if (MobScannerSDK.isInitialized()) {
            checkPermission()
            val themeId = MobScannerSDK.getTheme()
            // A theme id of 0 means no theme is configured, and the manifest theme stays; setTheme
            // runs here before any subclass calls setContentView, so the chosen theme reaches the
            // inflated views.
            if (themeId != 0)
                setTheme(themeId)
        } else {
            throw SdkNotInitializedException(Utils.SDK_NOT_INIT_ERROR)
        }
    }

    /**
     * This method checks and asks for the storage and camera permissions used by the SDK.
     */
    open fun checkPermission() {
        // Collects only the permissions not yet granted; if all three are granted the list stays
        // empty and no request is made.
        val permissions: MutableList<String> = ArrayList()
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add(Manifest.permission.CAMERA)
        }
        if (permissions.size > 0) {
            // All missing permissions go out in one request with code 1000; this class does not
            // override onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 1000)
        }
    }

    /**
     * Shows the confirmation dialog with message, cancelable option and title. Also the dialog will
     * notify [IConfirmationDialogListener] about the click event
     */
    fun showConfirmationDialog(
        msg: Int,
        confirmationDialogListener: IConfirmationDialogListener?,
        cancellable: Boolean = true,
        title: Int = -1
    ) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(msg))
        // Both buttons close the dialog; with a null listener a click only dismisses it.
        builder.setPositiveButton(getString(R.string.yes)) { _, _ -> confirmationDialogListener?.onYes() }
        builder.setNegativeButton(getString(R.string.no)) { _, _ -> confirmationDialogListener?.onNo() }
        // title is a string resource id, and the default -1 means the dialog has no title.
        if (title != -1)
            builder.setTitle(title)
        builder.setCancelable(cancellable)
        val alertDialog = builder.create()
        alertDialog.show()
    }
}
