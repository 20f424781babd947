/*
 * Stand-in for the gallery picker library (com.esafirm.imagepicker), which is not served: start
 * opens ImagePickerActivity, which lists the image files in the device's public Pictures folder
 * and returns the picked ones under "selectedImages" as Image parcelables.
 */
package com.esafirm.imagepicker.features

import android.app.Activity
import android.content.Intent

class ImagePicker private constructor(private val activity: Activity) {
    private var title: String? = null
    private var single = false
    private var theme = 0

    // The picker has no camera tile and lists one folder, so these two change nothing.
    fun showCamera(show: Boolean): ImagePicker = this

    fun folderMode(folderMode: Boolean): ImagePicker = this

    fun toolbarFolderTitle(title: String): ImagePicker = apply { this.title = title }

    fun single(): ImagePicker = apply { single = true }

    fun theme(theme: Int): ImagePicker = apply { this.theme = theme }

    fun start(requestCode: Int) {
        val intent = Intent(activity, ImagePickerActivity::class.java)
            .putExtra(ImagePickerActivity.EXTRA_TITLE, title)
            .putExtra(ImagePickerActivity.EXTRA_SINGLE, single)
            .putExtra(ImagePickerActivity.EXTRA_THEME, theme)
        activity.startActivityForResult(intent, requestCode)
    }

    companion object {
        @JvmStatic
        fun create(activity: Activity): ImagePicker = ImagePicker(activity)
    }
}
