/*
 * Forwards a click on the attached view to the editor activity's cropImages method.
 */
package com.quavorix.docscanner.sdk.ui.activity

import android.view.View

class CropImagesClickListener(private val activity: IdCardEditorActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        activity.cropImages()
    }
}
